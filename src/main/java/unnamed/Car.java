/*
 * Simulates one racing car in 16.16 fixed point: a whole-sector heading out of 16, an angle that
 * follows it, a velocity, and a split of each update's motion into sub-pixel steps. Each update,
 * updateSteering picks or keeps a heading (computer cars aim at waypoints from static tables
 * shared by every car). updatePhysics turns thrust, drift and lean into speedX/speedY and
 * stepX/stepY/stepCount, move applies one step at a time, and updateCell refreshes the cell,
 * sector and sprite size. updateTarget, checkCheckpoint and rankAgainst track waypoint progress,
 * laps and race order, and applySpin deflects velocity after a hit.
 */
package unnamed;

public class Car {
    /**
     * Waypoint coordinates in whole pixels, shared by all cars; they are indexed through byte
     * fields, so an index above 127 cannot be stored.
     */
    public static int[] waypointX;
    public static int[] waypointY;
    public GameCanvas canvas;
    /**
     * Position in 16.16 fixed point: the upper 16 bits are pixels, as the shift by 16 in
     * updateCell shows.
     */
    public int posX;
    public int posY;
    public int cellX, cellY;
    public int gridX, gridY;
    public int spriteWidth;
    public int spriteHeight;
    /**
     * Race place; rankAgainst swaps values so that the car further ahead ends with the smaller
     * rank.
     */
    public byte rank;
    public byte lap;
    /**
     * waypointIndex is the waypoint the car has reached in sequence, nextWaypoint the one after it
     * (wrapping to 0), and targetWaypoint the point steerTowardTarget aims at.
     */
    public byte waypointIndex;
    public byte nextWaypoint;
    public byte targetWaypoint;
    public int frameMark;
    /**
     * Velocity in 16.16 pixels; speedSq is its squared length in 1/256-pixel units, and
     * stepX/stepY with stepCount split one update's motion into equal sub-steps.
     */
    public int speedX, speedY;
    public int stepX, stepY;
    public int speedSq;
    public int stepCount;
    public short thrust;
    /**
     * Signed countdown shared by steerLeft and steerRight that spaces heading changes steerDelay+1
     * calls apart.
     */
    public int steerCounter;
    /**
     * Drawn direction in 16.16 sectors, kept in 0..1048576 (16 sectors of 65536); it moves toward
     * heading one sector per updateSteering call.
     */
    public int angle;
    public int prevAngle;
    /**
     * Whole-sector direction the car wants: 0 drives toward negative y, 4 toward positive x, 8
     * toward positive y.
     */
    public int heading;
    public int sector;
    /**
     * Ceiling in speedSq units: 4194304 is 2048 squared, which is a component speed of 8 pixels in
     * 8.8 terms.
     */
    public int speedLimit = 4194304;
    public short boostPower = 10;
    /**
     * Negative thrust applied while drifting.
     */
    public short brakeForce = -11;
    public int steerDelay = 2;
    /**
     * Above turnLimit of lean, grip handling stops; above slideLimit, the car keeps turning on its
     * own.
     */
    public int turnLimit = 32;
    public int slideLimit = 56;
    /**
     * Lean gained per heading change, and lean lost per physics update.
     */
    public int steerRate = 20;
    public int steerDecay = 4;
    public boolean controlsB;
    public boolean braking;
    public boolean drifting;
    public boolean active;
    public boolean manual;
    public boolean passed;
    public byte slot;
    public byte frameBase;
    public byte frameIndex;
    public byte collisionType;
    /**
     * Lean built by steering at speed and decayed by updatePhysics; its size chooses the grip,
     * coast or slide branch there.
     */
    public short steerAngle;
    /**
     * Updates left after a spin; while above zero, grip handling is skipped and steering adds no
     * lean.
     */
    public short cooldown;
    // Sine of 0..90 degrees in 16.16 fixed point
    private static final int[] sinTable = {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
        11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
        22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
        32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
        42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
        50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
        56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
        61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
        64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
        65536
    };

    /**
     * canvas and its tile image tables must be ready, because updateCell reads them here; angle
     * starts equal to heading, so no turn is pending.
     */
    public Car(int posX, int posY, int initialHeading, int gridCellX, int gridCellY, byte baseFrame, GameCanvas canvas) {
        this.canvas = canvas;
        this.posX = posX;
        this.posY = posY;
        this.heading = initialHeading;
        this.angle = this.heading << 16;
        this.prevAngle = this.angle;
        this.gridX = gridCellX << 16;
        this.gridY = gridCellY << 16;
        this.frameBase = baseFrame;
        this.controlsB = false;
        this.manual = false;
        this.updateCell();
        this.waypointIndex = 0;
        this.nextWaypoint = (byte) (this.waypointIndex + 1);
        this.frameMark = GameCanvas.tick;
    }

    /**
     * Player control uses tighter limits than the defaults (turnLimit 24 instead of 32, slideLimit
     * 32 instead of 56), so grip is lost and sliding starts sooner.
     */
    public void enterManual() {
        this.manual = true;
        this.steerDelay = 2;
        this.turnLimit = 24;
        this.slideLimit = 32;
        this.steerRate = 20;
        this.steerDecay = 4;
    }

    /**
     * prevAngle is recorded before any turn, so updatePhysics rotates velocity by exactly this
     * update's change of angle. A manual car only re-aims its target at nextWaypoint.
     */
    public void updateSteering() {
        this.prevAngle = this.angle;
        if (!this.manual) {
            this.steerTowardTarget();
        } else {
            this.targetWaypoint = this.nextWaypoint;
        }
        if (this.angle != this.heading << 16) {
            this.turnTowardHeading(this.heading);
        }
    }

    /**
     * Advances one sub-step; callers repeat until stepCount reaches zero, then call updateCell to
     * refresh the cell.
     */
    public void move() {
        this.posX += this.stepX;
        this.posY += this.stepY;
        --this.stepCount;
    }

    /**
     * The sprite frame is frameBase+sector, capped at frameBase+15, and its image decides the
     * sprite size.
     */
    public void updateCell() {
        this.cellX = this.posX >> 16;
        this.cellY = this.posY >> 16;
        this.sector = this.angle >> 16;
        this.frameIndex = (byte) (this.frameBase + this.sector);
        if (this.frameIndex > this.frameBase + 15) {
            this.frameIndex = (byte) (this.frameBase + 15);
        }
        this.spriteWidth = this.canvas.tileImages[this.canvas.tileImageIndex[this.frameIndex]].getWidth();
        this.spriteHeight = this.canvas.tileImages[this.canvas.tileImageIndex[this.frameIndex]].getHeight();
    }

    /**
     * Counts a lap when the sprite box overlaps a thin box around waypoint 0: 1 pixel each side in
     * x and 32 pixels (2097152) each side in y. passed blocks a second count until updateTarget
     * moves the car off waypoint 0.
     */
    public boolean checkCheckpoint() {
        if (this.waypointIndex == 0 && !this.passed) {
            int waypointCenterX = Car.waypointX[this.waypointIndex] << 16;
            int waypointCenterY = Car.waypointY[this.waypointIndex] << 16;
            // width << 15 is half the width in 16.16, so the box is centred on the position.
            if (GameCanvas.rectsOverlap(this.posX - (this.spriteWidth << 15), this.posY - (this.spriteHeight << 15), this.posX + (this.spriteWidth << 15), this.posY + (this.spriteHeight << 15), waypointCenterX - 65536, waypointCenterY - 2097152, waypointCenterX + 65536, waypointCenterY + 2097152)) {
                ++this.lap;
                this.passed = true;
                return true;
            }
        }
        return false;
    }

    /**
     * dx and dy are the pixel offset to the target; within 24 pixels (576 = 24²) the target
     * advances, wrapping to 0, and nothing else happens this call, which also keeps the divisor
     * below from being zero.
     */
    public void steerTowardTarget() {
        final int dx = (Car.waypointX[this.targetWaypoint] << 16) - this.posX >> 16;
        final int dy = (Car.waypointY[this.targetWaypoint] << 16) - this.posY >> 16;
        if (dx * dx + dy * dy < 576) {
            this.frameMark = GameCanvas.tick;
            ++this.targetWaypoint;
            if (this.targetWaypoint >= Car.waypointX.length) {
                this.targetWaypoint = 0;
            }
            return;
        }
        // Scales the offset so |steerX|+|steerY| is about 10, then maps it to one of 16 headings.
        // Example: dx=30, dy=-10 gives steerX=7, steerY=-2, which first matches heading 3. The
        // ranges share their edges, so the first matching branch wins; with no match, the heading
        // is kept.
        final int steerX = dx * 10 / (Math.abs(dx) + Math.abs(dy));
        final int steerY = dy * 10 / (Math.abs(dx) + Math.abs(dy));
        final int previousHeading = this.heading;
        int chosenHeading = this.heading;
        // A new heading is chosen only while the lean is within turnLimit.
        if (Math.abs(this.steerAngle) <= this.turnLimit) {
            if (steerX <= 2 && steerX >= -2 && steerY <= -8) {
                this.steerToward(0);
                chosenHeading = 0;
            }
            else if (steerX <= 4 && steerX >= 2 && steerY <= -6 && steerY >= -8) {
                this.steerToward(1);
                chosenHeading = 1;
            }
            else if (steerX <= 6 && steerX >= 4 && steerY <= -4 && steerY >= -6) {
                this.steerToward(2);
                chosenHeading = 2;
            }
            else if (steerX <= 8 && steerX >= 6 && steerY <= -2 && steerY >= -4) {
                this.steerToward(3);
                chosenHeading = 3;
            }
            else if (steerX >= 8 && steerY <= 2 && steerY >= -2) {
                this.steerToward(4);
                chosenHeading = 4;
            }
            else if (steerX <= 8 && steerX >= 6 && steerY <= 4 && steerY >= 2) {
                this.steerToward(5);
                chosenHeading = 5;
            }
            else if (steerX <= 6 && steerX >= 4 && steerY <= 6 && steerY >= 4) {
                this.steerToward(6);
                chosenHeading = 6;
            }
            else if (steerX <= 4 && steerX >= 2 && steerY <= 8 && steerY >= 6) {
                this.steerToward(7);
                chosenHeading = 7;
            }
            else if (steerX <= 2 && steerX >= -2 && steerY >= 8) {
                this.steerToward(8);
                chosenHeading = 8;
            }
            else if (steerX <= -2 && steerX >= -4 && steerY <= 8 && steerY >= 6) {
                this.steerToward(9);
                chosenHeading = 9;
            }
            else if (steerX <= -4 && steerX >= -6 && steerY <= 6 && steerY >= 4) {
                this.steerToward(10);
                chosenHeading = 10;
            }
            else if (steerX <= -6 && steerX >= -8 && steerY <= 4 && steerY >= 2) {
                this.steerToward(11);
                chosenHeading = 11;
            }
            else if (steerX <= -8 && steerY <= 2 && steerY >= -2) {
                this.steerToward(12);
                chosenHeading = 12;
            }
            else if (steerX <= -6 && steerX >= -8 && steerY <= -2 && steerY >= -4) {
                this.steerToward(13);
                chosenHeading = 13;
            }
            else if (steerX <= -4 && steerX >= -6 && steerY <= -4 && steerY >= -6) {
                this.steerToward(14);
                chosenHeading = 14;
            }
            else if (steerX <= -2 && steerX >= -4 && steerY <= -6 && steerY >= -8) {
                this.steerToward(15);
                chosenHeading = 15;
            }
        }
        // While holding course, a target at least 54 pixels away (2916) sets braking if it is
        // clear. A target within 36 pixels (1296) at over half speedLimit sets drifting. A change
        // of course clears braking and drifts when the target is near; tutorial mode skips all of
        // this.
        final int targetDistSq = dx * dx + dy * dy;
        if (previousHeading == chosenHeading && !GameCanvas.tutorial) {
            if (this.drifting) {
                this.stopDrifting();
            }
            if (!this.braking && targetDistSq >= 2916) {
                this.startBraking();
                return;
            }
            if (targetDistSq <= 1296 && this.speedSq > this.speedLimit >> 1) {
                this.startDrifting();
                return;
            }
            if (this.braking) {
                this.stopBraking();
            }
        }
        else if (previousHeading != chosenHeading && !GameCanvas.tutorial) {
            if (this.braking) {
                this.stopBraking();
            }
            if (targetDistSq <= 1296) {
                this.startDrifting();
            }
        }
    }

    public void stopDrifting() {
        this.drifting = false;
    }

    public void startDrifting() {
        this.drifting = true;
    }

    private void applyBrake() {
        this.thrust = this.brakeForce;
    }

    public void startBraking() {
        this.braking = true;
    }

    public void stopBraking() {
        this.braking = false;
    }

    /**
     * Thrust is given only below 5/8 of speedLimit ((5*speedLimit)>>3 by precedence), or below
     * speedLimit with braking set. It is full boostPower with braking or drifting set, half
     * otherwise (5 with the defaults).
     */
    private void computeThrust() {
        this.thrust = 0;
        if (this.speedSq < 5 * this.speedLimit >> 3 || (this.braking && this.speedSq < this.speedLimit)) {
            this.thrust = ((!this.braking && !this.drifting) ? ((short)(this.boostPower >> 1)) : this.boostPower);
        }
    }

    public void updatePhysics() {
        final int previousSpeedSq = this.speedSq;
        // Each component shifted by 8 is 8.8, so the sum of squares fits in an int.
        this.speedSq = (this.speedX >> 8) * (this.speedX >> 8) + (this.speedY >> 8) * (this.speedY >> 8);
        if (Math.abs(this.steerAngle) <= this.turnLimit) {
            // Drifting pushes backward with brakeForce; if speedSq rose through 1048576 (1024², 4
            // pixels), thrust is dropped and the old speedSq is kept.
            if (this.drifting) {
                this.applyBrake();
                if (previousSpeedSq < 1048576 && this.speedSq > 1048576) {
                    this.thrust = 0;
                    this.speedSq = previousSpeedSq;
                }
            }
            else {
                this.computeThrust();
            }
        }
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // Converts angle to degrees for the trig functions: 16 sectors make 360 degrees, about
        // 2913 units per degree, with 1456 added to round. Example: heading 0 gives
        // (262144+1456)/2913 = 90, whose sine makes thrust push speedY negative.
        final int angleOffset = -(this.angle - 262144);
        int degree = (angleOffset + 1456) / 2913;
        final int cosA = cosDegrees(degree);
        final int sinA = sinDegrees(degree);
        // Lean decays toward zero by steerDecay and is clamped so it never crosses zero.
        if (this.steerAngle > 0) {
            this.steerAngle -= this.steerDecay;
            if (this.steerAngle < 0) {
                this.steerAngle = 0;
            }
        }
        if (this.steerAngle < 0) {
            this.steerAngle += this.steerDecay;
            if (this.steerAngle > 0) {
                this.steerAngle = 0;
            }
        }
        // Grip branch: velocity is rotated by this update's change of angle so momentum follows
        // the car, then loses 1/64 and gains thrust along the facing. 8.8 terms times 8.8 speeds
        // give 16.16. A wrap from 983040 to 0 gives -336 degrees, which sinDegrees treats as 24.
        if (Math.abs(this.steerAngle) <= this.turnLimit && this.cooldown == 0) {
            degree = this.angle - this.prevAngle;
            if (degree != 0) {
                degree = (degree + 1456) / 2913;
            }
            final int dAc = cosDegrees(degree) >> 8;
            final int dAs = sinDegrees(degree) >> 8;
            final int ssx = dAc * (this.speedX >> 8) - dAs * (this.speedY >> 8);
            final int ssy = dAs * (this.speedX >> 8) + dAc * (this.speedY >> 8);
            this.speedX = ssx - (ssx >> 6) + (this.thrust * cosA >> 5);
            this.speedY = ssy - (ssy >> 6) + -(this.thrust * sinA >> 5);
            // Facing straight along an axis (sectors 0 and 8 vertical, 4 and 12 horizontal), the
            // sideways component loses an extra 1/8.
            if (this.sector == 0 || this.sector == 8) {
                this.speedX -= this.speedX >> 3;
            }
            else if (this.sector == 12 || this.sector == 4) {
                this.speedY -= this.speedY >> 3;
            }
        }
        else if (Math.abs(this.steerAngle) > this.slideLimit && this.cooldown <= 0) {
            if (this.steerAngle < 0) {
                this.steerLeft(false, true);
            }
            if (this.steerAngle > 0) {
                this.steerRight(false, true);
            }
        }
        else {
            // Coast branch, used between turnLimit and slideLimit or during cooldown: velocity is
            // not rotated, and damping is stronger (1/16).
            this.speedX = this.speedX - (this.speedX >> 4) + (this.thrust * cosA >> 5);
            this.speedY = this.speedY - (this.speedY >> 4) + -(this.thrust * sinA >> 5);
        }
        // Three quarters of the velocity is split into steps under one pixel on the longer axis,
        // with stepCount equal to its whole pixels plus one. Example: speedX=262144, speedY=0
        // gives mx=196608, stepCount 4 and stepX 49152.
        int mx = 3 * this.speedX >> 2;
        int my = 3 * this.speedY >> 2;
        if (Math.abs(mx) >= Math.abs(my)) {
            this.stepCount = Math.abs(mx) >> 16;
        }
        else {
            this.stepCount = Math.abs(my) >> 16;
        }
        ++this.stepCount;
        if (this.stepCount > 0) {
            mx /= this.stepCount;
            my /= this.stepCount;
            this.stepX = mx;
            this.stepY = my;
        }
        else {
            this.stepCount = 1;
            this.stepX = mx;
            this.stepY = my;
        }
    }

    /**
     * Chooses the shorter way round 16 sectors: a difference of 1..7 or below -7 steers left
     * (heading down). Example: heading 2, target 15 gives -13, so the car goes left through 1 and
     * 0 to 15.
     */
    public void steerToward(final int targetHeading) {
        final int diff = this.heading - targetHeading;
        if (diff == 0) {
            return;
        }
        if (diff <= 7 && (diff > 0 || diff < -7)) {
            this.steerLeft(false, false);
        }
        else {
            this.steerRight(false, false);
        }
    }

    /**
     * The counter counts down, and heading changes only when it hits zero and angle has caught up;
     * it then reloads to steerDelay, so with 2 the heading drops every third call. reset forces an
     * immediate change. Above speedSq 400000, outside cooldown and not silent, each change adds
     * steerRate of left lean, capped near -200.
     */
    public void steerLeft(final boolean reset, final boolean silent) {
        if (reset) {
            this.steerCounter = 0;
        }
        else {
            --this.steerCounter;
        }
        if (this.steerCounter == 0 && this.heading >= this.angle >> 16) {
            --this.heading;
            if (this.heading < 0) {
                this.heading = 15;
            }
            if (this.cooldown == 0 && this.steerAngle > -200 && !silent && this.speedSq > 400000) {
                this.steerAngle -= this.steerRate;
            }
        }
        if (this.steerCounter < 0) {
            this.steerCounter = this.steerDelay;
        }
    }

    /**
     * Mirror of steerLeft: the counter counts up and reloads to -1 after passing steerDelay-1, so
     * with 2 the sequence 1, 2→-1, 0 also turns every third call.
     */
    public void steerRight(final boolean reset, final boolean silent) {
        if (reset) {
            this.steerCounter = 0;
        }
        else {
            ++this.steerCounter;
        }
        if (this.steerCounter == 0 && this.heading <= this.angle >> 16) {
            ++this.heading;
            if (this.heading > 15) {
                this.heading = 0;
            }
            if (this.cooldown == 0 && this.steerAngle < 200 && !silent && this.speedSq > 400000) {
                this.steerAngle += this.steerRate;
            }
        }
        if (this.steerCounter > this.steerDelay - 1) {
            this.steerCounter = -1;
        }
    }

    /**
     * Sets 8 cooldown updates, steers once silently by the quadrant of angle, and reflects
     * velocity: 2/3 reverse x, 4/5 reverse y, 6-9 swap axes. Modes 2-5 add a one-pixel push only
     * when the reflected component is slower than that; 6-9 always push both axes. Any other mode
     * only sets cooldown.
     */
    public void applySpin(final int spinMode) {
        this.cooldown = 8;
        switch (spinMode) {
            case 2:
            case 3: {
                // 262144, 524288 and 786432 are sectors 4, 8 and 12; an angle exactly on one of
                // these matches neither branch, and no steer happens.
                if ((this.angle > 0 && this.angle < 262144) || (this.angle > 524288 && this.angle < 786432)) {
                    this.steerLeft(this.steerCounter != 0, true);
                }
                else if ((this.angle > 262144 && this.angle < 524288) || this.angle > 786432) {
                    this.steerRight(this.steerCounter != 0, true);
                }
                this.speedX = -this.speedX;
                this.speedX -= this.speedX >> 2;
                this.speedY -= this.speedY >> 3;
                if (spinMode == 2 && this.speedX > -65536) {
                    this.speedX -= 65536;
                    break;
                }
                if (spinMode == 3 && this.speedX < 65536) {
                    this.speedX += 65536;
                    break;
                }
                break;
            }
            case 4:
            case 5: {
                if ((this.angle > 0 && this.angle < 262144) || (this.angle > 524288 && this.angle < 786432)) {
                    this.steerRight(this.steerCounter != 0, true);
                }
                else if ((this.angle > 262144 && this.angle < 524288) || this.angle > 786432) {
                    this.steerLeft(this.steerCounter != 0, true);
                }
                this.speedY = -this.speedY;
                this.speedY -= this.speedY >> 2;
                this.speedX -= this.speedX >> 3;
                if (spinMode == 5 && this.speedY < 65536) {
                    this.speedY += 65536;
                    break;
                }
                if (spinMode == 4 && this.speedY > -65536) {
                    this.speedY -= 65536;
                    break;
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                // The limits below are sectors 2, 6, 10 and 14 (131072, 393216, 655360, 917504).
                final boolean invertStick = spinMode == 6 || spinMode == 7;
                // The first range wraps around angle 0
                if ((this.angle > 917504 || this.angle < 131072) || (this.angle > 393216 && this.angle < 655360)) {
                    if (invertStick) {
                        this.steerRight(this.steerCounter != 0, true);
                    }
                    else {
                        this.steerLeft(this.steerCounter != 0, true);
                    }
                }
                else if ((this.angle < 393216 && this.angle > 131072) || (this.angle < 917504 && this.angle > 655360)) {
                    if (invertStick) {
                        this.steerLeft(this.steerCounter != 0, true);
                    }
                    else {
                        this.steerRight(this.steerCounter != 0, true);
                    }
                }
                // Swapping the components reflects velocity across a diagonal; modes 6 and 7 also
                // negate both.
                final int tmp = this.speedX;
                this.speedX = (invertStick ? (-this.speedY) : this.speedY);
                this.speedY = (invertStick ? (-tmp) : tmp);
                this.speedX -= this.speedX >> 2;
                this.speedY -= this.speedY >> 2;
                if (spinMode == 6) {
                    this.speedY -= 65536;
                    this.speedX -= 65536;
                    break;
                }
                if (spinMode == 7) {
                    this.speedY += 65536;
                    this.speedX += 65536;
                    break;
                }
                if (spinMode == 8) {
                    this.speedY -= 65536;
                    this.speedX += 65536;
                    break;
                }
                this.speedY += 65536;
                this.speedX -= 65536;
                break;
            }
        }
    }

    /**
     * Rotation wraps to keep angle within 0..1048576.
     */
    private void turnLeft() {
        this.angle -= 65536;
        if (this.angle < 0) {
            this.angle += 1048576;
        }
    }

    private void turnRight() {
        this.angle += 65536;
        if (this.angle >= 1048576) {
            this.angle -= 1048576;
        }
    }

    /**
     * Moves angle one sector toward the target the shorter way (458752 is 7 sectors). It snaps
     * onto the target when the remaining gap is no larger than the change since prevAngle.
     */
    private void turnTowardHeading(final int targetHeading) {
        final int diff = this.angle - (targetHeading << 16);
        if (diff == 0) {
            return;
        }
        if (diff <= 458752 && (diff > 0 || diff < -458752)) {
            this.turnLeft();
        }
        else {
            this.turnRight();
        }
        if (Math.abs(this.angle - (targetHeading << 16)) <= Math.abs(this.prevAngle - this.angle)) {
            this.angle = targetHeading << 16;
        }
    }

    /**
     * Moves waypointIndex forward once the car is closer to nextWaypoint, at most one per call;
     * leaving waypoint 0 clears passed so the next crossing can count a lap.
     */
    public void updateTarget() {
        final int dx0 = Math.abs(this.posX - (Car.waypointX[this.waypointIndex] << 16)) >> 16;
        final int dy0 = Math.abs(this.posY - (Car.waypointY[this.waypointIndex] << 16)) >> 16;
        final int distCurrent = dx0 * dx0 + dy0 * dy0;
        final int dx2 = Math.abs(this.posX - (Car.waypointX[this.nextWaypoint] << 16)) >> 16;
        final int dy2 = Math.abs(this.posY - (Car.waypointY[this.nextWaypoint] << 16)) >> 16;
        final int distNext = dx2 * dx2 + dy2 * dy2;
        if (distNext < distCurrent) {
            this.waypointIndex = this.nextWaypoint;
            ++this.nextWaypoint;
            if (this.passed && this.waypointIndex != 0) {
                this.passed = false;
            }
            if (this.nextWaypoint >= Car.waypointX.length) {
                this.nextWaypoint -= (byte)Car.waypointX.length;
            }
        }
    }

    public void swapRankWith(final Car other) {
        final byte tmp = this.rank;
        this.rank = other.rank;
        other.rank = tmp;
    }

    /**
     * Orders two cars by lap, then waypoint, then distance to their next waypoint, swapping ranks
     * where they disagree; equal distance leaves this car ahead.
     */
    public void rankAgainst(final Car other) {
        if (this.lap != other.lap) {
            if ((this.lap > other.lap && this.rank > other.rank) || (this.lap < other.lap && this.rank < other.rank)) {
                this.swapRankWith(other);
            }
            return;
        }
        int myWp = this.waypointIndex;
        int otherWp = other.waypointIndex;
        // A car on waypoint 0 that has not crossed the line is at its lap's end: with 12 waypoints
        // it counts as 12, ahead of a car at 11.
        if (this.waypointIndex == 0 && !this.passed) {
            myWp += Car.waypointX.length;
        }
        if (other.waypointIndex == 0 && !other.passed) {
            otherWp += Car.waypointX.length;
        }
        if (otherWp != myWp) {
            if ((myWp > otherWp && this.rank > other.rank) || (myWp < otherWp && this.rank < other.rank)) {
                this.swapRankWith(other);
            }
            return;
        }
        final int mx = Math.abs(this.posX - (Car.waypointX[this.nextWaypoint] << 16)) >> 16;
        final int my = Math.abs(this.posY - (Car.waypointY[this.nextWaypoint] << 16)) >> 16;
        final int myDistSq = mx * mx + my * my;
        final int ox = Math.abs(other.posX - (Car.waypointX[other.nextWaypoint] << 16)) >> 16;
        final int oy = Math.abs(other.posY - (Car.waypointY[other.nextWaypoint] << 16)) >> 16;
        final int otherDistSq = ox * ox + oy * oy;
        if ((otherDistSq >= myDistSq && this.rank > other.rank) || (myDistSq > otherDistSq && this.rank < other.rank)) {
            this.swapRankWith(other);
        }
    }

    /**
     * Java's % keeps the sign, hence the fix-up; symmetry folds the result into 0..90. Example:
     * -30 becomes 330, then -sin 150 = -sin 30 = -32768.
     */
    public static int sinDegrees(int degrees) {
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees > 180) {
            return -sinDegrees(degrees - 180);
        }
        if (degrees > 90) {
            return Car.sinTable[roundDiv(180 - degrees, 1)];
        }
        return Car.sinTable[roundDiv(degrees, 1)];
    }

    public static int cosDegrees(final int degrees) {
        return sinDegrees(degrees + 90);
    }

    /**
     * Rounds n/n2 to nearest for nonnegative n: roundDiv(7, 2) = 16/4 = 4; with n2 = 1 it returns
     * n.
     */
    public static int roundDiv(final int n, final int n2) {
        return (2 * n + n2) / (2 * n2);
    }
}
