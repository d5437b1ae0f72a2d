/*
 * Runs a top-down racing game on a Nokia full-screen canvas. A PeriodicTask started by initRun
 * calls run() each tick, which serves exit and load requests, plays the start countdown, steers
 * and moves every active car, then updates the scrolling map and paints synchronously. Cars
 * collide with track tiles and with each other through per-frame bitmaps tested inside bounding
 * boxes, and moveVehicle and swapVehicles turn a hit into a bounce or a velocity exchange.
 * Challenge rules from loadLevelParams live in ruleFlags and in counters that collisions and the
 * clock use up, ending the race through finished and endDelay. Key handlers only record key states
 * and set flags; loading, pendingLoad and pendingExit hand that work to the next tick.
 */
package unnamed;

import com.bradetro.j2me.nigel.NigelMidlet;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
		implements Runnable {
	/**
	 * Supplies track and challenge selection, race mode, car palette and tuning, sounds,
	 * vibration, and the menu and finish screens that run() and hideNotify() switch to.
	 */
	public NigelMidlet midlet;
	/**
	 * Tile map for the current level; loadLevel replaces it and fills its tile tables, and run()
	 * moves its focus to cameraX/cameraY each tick.
	 */
	public ScrollingTileMap track;
	/**
	 * Camera target in the map's cell coordinates, copied from the followed car's cellX/cellY.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Incremented at the start of every run(); placeVehicle stamps it into Car.frameMark and
	 * drawHud tests its low bit.
	 */
	public static int tick;
	public PeriodicTask timer;
	/**
	 * Indexed by the slot encoded in the level file; only the first carTotal entries are simulated
	 * and drawn.
	 */
	public Car[] vehicles;
	public Car player;
	public Car leader;
	/**
	 * Skid marks kept as an eight-slot ring: 16.16 positions here and in effectY, the carImages
	 * index in effectKind and a transformAngles index in effectDir. paint() stops at the first
	 * slot whose position is 0,0.
	 */
	public int[] effectX;
	public int[] effectY;
	public short[] effectKind;
	public byte[] effectDir;
	public byte effectIndex;
	/**
	 * Ticks left before updateSkids may lay another mark.
	 */
	public byte effectCooldown;
	public Image hudImage;
	public Image pauseImage;
	public Image stripImage;

	public Image digitImage;

	public Image overlayImage;
	public Image flagImage;
	public Image[] carImages;
	public Image[] tileImages;
	/**
	 * Collision bitmaps of unrotated sprite frames, indexed [x][y]; tileMaskIndex maps a frame to
	 * its entry, or to -1 for frames without a mask.
	 */
	public boolean[][][] tileMasks;
	/**
	 * Per sprite frame: its image in tileImages.
	 */
	public byte[] tileImageIndex;
	public byte[] tileMaskIndex;
	/**
	 * Per sprite frame: index into ScrollingTileMap.transformAngles, also used directly as the
	 * mask transform 0–3.
	 */
	public byte[] tileRotation;
	/**
	 * Read from the tile header and subtracted from each car's frame byte when the cars are built.
	 */
	public byte frameOffset;
	public DirectGraphics directGraphics;
	/**
	 * Both literals are equal, so this is always true and scaledSqrt takes the one-and-a-half
	 * branch.
	 */
	public static final boolean fastMath =
			"MPH".equals( "MPH" );
	public static Random random = new Random();
	/**
	 * Six input flags, 1 while held and 2 once released: 0 up, 1 down, 2 left, 3 right, 4 the '5'
	 * key in the second control scheme, 5 star or pound.
	 */
	public byte[] keyStates;
	public byte levelIndex;
	public byte lapCount;

	public byte carTotal;

	public byte raceLaps;

	/**
	 * Bit 0 time limit, bit 1 wall-hit budget, bit 2 minimum speed, bit 3 required place, bit 4
	 * car-contact budget, bit 5 breakable tiles to destroy. Set by loadLevelParams, cleared by
	 * setupLevel and resetRun.
	 */
	public short ruleFlags;

	/**
	 * Ticks of grace during which wall hits and car contacts are not counted and the minimum speed
	 * is not checked; run() counts it down once per simulated tick.
	 */
	public byte penaltyTimer;

	/**
	 * Seconds allowed, compared with elapsedMillis / 1000.
	 */
	public int timeLimit;

	/**
	 * Shared by rule bit 1, which takes one per wall hit, and bit 5, which takes one per breakable
	 * tile destroyed.
	 */
	public byte hitsLeft;

	/**
	 * Compared directly with Car.speedSq, so it is kept in the same squared units (the level byte
	 * shifted left by 18).
	 */
	public int minSpeedSq;

	public byte placeNeeded;

	/**
	 * Car contacts left under rule bit 4; applyPenalty counts it down.
	 */
	public byte touchesLeft;

	public int vehicleSpeed;
	public short boost;
	public short brake;
	public long elapsedMillis;
	public long lastTime;
	/**
	 * Time of the current lap, capped at 599000 ms by updateClock and reset by recordBest.
	 */
	public long lapMillis;
	/**
	 * Fastest completed lap; 0 means none recorded yet.
	 */
	public long bestLapMillis;
	public int lastIndex;
	/**
	 * Per-waypoint tutorial data from /res/h: the top three bits trigger braking, drifting or a
	 * hint, and the low five bits pick the key drawn by drawPosition.
	 */
	public byte[] tileFlags;
	/**
	 * Count of progressStep calls so far; paint() scales it against 18 for a full level load and 6
	 * for loadImages alone.
	 */
	public byte loadProgress;
	/**
	 * Earliest time at which alertSpeed may vibrate again.
	 */
	public long flashUntil;
	/**
	 * When set, the next run() loads the level; meanwhile paint() shows the progress screen and
	 * both key handlers ignore input.
	 */
	public boolean loading;
	public boolean pendingLoad;

	/**
	 * Consumed at the start of run(), which stops the game and leaves to the menu or the finish
	 * flow.
	 */
	public boolean pendingExit;

	/**
	 * True only during the start sequence: set when a race level is loaded and cleared by
	 * updateCountdown after four seconds. While it is set, run() skips simulation unless
	 * playerWaiting is set.
	 */
	public boolean racing;

	public boolean finished;
	/**
	 * Frames of fade-in before the timed 3-2-1 count starts; loading sets 30.
	 */
	public short countdown;
	/**
	 * Frames left after finished is set before run() requests exit; 40 marks the first of them,
	 * when the result sound plays.
	 */
	public short endDelay;
	/**
	 * Static, so it outlives this canvas; selects the scripted tutorial flow in run() and keeps
	 * the HUD images in stopGame().
	 */
	public static boolean tutorial;

	/**
	 * With headStart, set 2.5 s into the start count so the other cars move while the player is
	 * held until the count ends.
	 */
	private boolean playerWaiting;

	// Fixed-point integer square root
	public static int integerSqrt( int sq ) {
		// Shift sq right by two bits until it is below 65536 and count the shifts; since sqrt(4x)
		// = 2·sqrt(x), the result is doubled per shift. Example: 1000000 → 250000 → 62500 after
		// two shifts; the root 250 times 4 gives 1000. The bits dropped here make large inputs
		// approximate.
		int quarterShifts = 0;
		while( sq >= 65536 ) {
			sq = ( sq >> 1 ) >> 1;
			quarterShifts++;
		}
		// Digit-by-digit root: with shift = 2^shiftBits, cand = (2·currentItem + shift)·shift =
		// (currentItem + shift)² − currentItem², so each accepted bit keeps sq equal to the input
		// minus currentItem². With sq below 65536 the root fits eight bits and the high trial bits
		// simply fail.
		int shiftBits = 15;
		int shift = 32768, currentItem = 0;
		do {
			int cand = ( currentItem + currentItem + shift ) << shiftBits;
			shiftBits -= 1;
			if( sq >= cand ) {
				currentItem += shift;
				sq -= cand;
			}
		} while( ( shift >>= 1 ) != 0 );
		return ( 1 << quarterShifts ) * currentItem;
	}
	public static int scaledSqrt( int sq ) {
		// Drops ten bits before the root. Example: speedSq 3195392 → 3120 → root 55 → 55 + 27 =
		// 82, the value drawn in the HUD speed digits.
		int nor = integerSqrt( ( sq >> 10 ) );
		return ( ( !fastMath ) ? ( 316410 * nor ) >> 17
				: ( nor + ( nor >> 1 ) ) );
	}
	public void loadLevelParams( int trackIndex, int challengeIndex ) {
		// Reads the whole challenge table into memory and releases the reader before parsing.
		ResourceReader cfgReader = new ResourceReader( "/res/c" );
		int offset = 0;
		byte[] rules = cfgReader.readEntry();
		cfgReader.release();
		int index;
		int subRaceCount;
		// Skips earlier tracks by twice their first byte plus 17; that equals one leading byte,
		// four 4-byte challenge headers and 2 bytes per rule slot when the first byte holds the
		// track's total rule slots.
		for( index = 0, offset = 0; index != trackIndex; index++ ) {
			offset += ( rules[offset] << 1 ) + 17;
		}
		// Steps over that leading byte, then skips earlier challenges, each a 4-byte header plus 2
		// bytes per rule slot.
		offset += 1;
		for( subRaceCount = 0; subRaceCount != challengeIndex; subRaceCount++ ) {
			offset += ( rules[offset] << 1 ) + 4;
		}
		// In every fourth challenge (indexes 3, 7, …) car 0 is switched on and becomes leader,
		// which rule 64 below tunes.
		if( ( challengeIndex % 4 ) == 3 ) {
			vehicles[0].active = true;
			leader = vehicles[0];
		}
		// Record header: rule slot count, laps, number of cars, head-start flag.
		int ruleCount = rules[offset++];
		raceLaps = rules[offset++];
		carTotal = rules[offset++];
		headStart = rules[offset++] == 1;
		// Each rule is a code byte and a value byte, except code 64, which takes three values and
		// so fills two slots; decrementing ruleCount stops the loop from reading past the record.
		// A code not listed consumes only its code byte.
		for( int a = 0; a < ruleCount; a++ ) {
			switch( rules[offset++] ) {
				case 1:
					// The byte counts five-second units: 12 gives 60 seconds.
					timeLimit = rules[offset++] * 5;
					ruleFlags |= ( 1 << 0 );
					break;
				case 2:
					hitsLeft = rules[offset++];
					ruleFlags |= ( 1 << 1 );
					break;
				case 4:
					minSpeedSq = rules[offset++] << 18;
					ruleFlags |= ( 1 << 2 );
					// Fifty ticks of grace before the minimum speed is enforced.
					penaltyTimer = 5 * 10;
					break;
				case 8:
					placeNeeded = rules[offset++];
					ruleFlags |= ( 1 << 3 );
					break;
				case 16:
					touchesLeft = rules[offset++];
					ruleFlags |= ( 1 << 4 );
					break;
				case 32:
					hitsLeft = rules[offset++];
					ruleFlags |= ( 1 << 5 );
					break;
				case 64:
					// Speed limit in Car.speedLimit units, boost as stored, brake stored negated,
					// all copied to leader as well.
					vehicleSpeed = rules[offset++] << 18;
					leader.speedLimit = vehicleSpeed;
					boost = ( short )rules[offset++];
					leader.boostPower = boost;
					brake = ( short )-rules[offset++];
					leader.brakeForce = brake;
					ruleCount--;
					break;
			}
		}
	}

	public boolean headStart;
	public boolean skipNextHide;
	public long frameMillis = 1000L;
	public boolean dirty;
	public byte cheatState = 0;
	public static Runtime runtime;
	public char[ ] digitBuffer = new char[5];
	public int activeIndex;
	public int lightTimer;

	public int raceMode;
	/**
	 * Keeps the owning midlet and caches the runtime in a static field.
	 */
	public GameCanvas(NigelMidlet midlet2) {
		midlet = midlet2;
		GameCanvas.runtime = Runtime.getRuntime();
	}

	/**
	 * Prepares the tutorial after loadLevel(0): clears the challenge rules, runs one car for one
	 * lap, takes car 0 as player heading for waypoint 1, and loads the waypoint flags, which needs
	 * Car.waypointX already sized by loadLevel.
	 */
	public void resetRun() {
		ruleFlags = 0;
		penaltyTimer = 0;
		timeLimit = 0;
		hitsLeft = 0;
		minSpeedSq = 0;
		placeNeeded = 0;
		touchesLeft = 0;
		raceLaps = ( carTotal = 1 );
		flagImage = NigelMidlet.loadImage( 3 );
		player = vehicles[0];
		player.targetWaypoint = 1;
		cameraX = player.cellX;
		cameraY = player.cellY;
		loadLevelData();
		elapsedMillis = ( lapMillis = 0L );
		tutorial = true;
		racing = false;
	}
	/**
	 * Each set rule bit overwrites b in turn, so the highest set bit decides, and with no bit set
	 * the result is false. Example: bits 0 and 3 set, time left, place 3 with 2 needed gives
	 * false.
	 */
	public boolean checkGoal () {

		boolean b = false;
		if((ruleFlags & (1 << 0)) != 0 ){
			if ((((timeLimit - (elapsedMillis /1000)) > 0)))
				b = true;
			else
				b = false;
		}
		if((ruleFlags & (1 << 1)) != 0 ){
			// Bit 1 also needs time left; with timeLimit 0 it never holds.
			if (((hitsLeft > 0)&&((timeLimit - (elapsedMillis /1000)) > 0)))
				b = true;
			else
				b = false;

		}
		if((ruleFlags & (1 << 2)) != 0 ){
			if ((minSpeedSq <= player.speedSq))
				b = true;
			else
				b = false;

		}
		if((ruleFlags & (1 << 3)) != 0 ){
			// Rank 1 is the leader, so a lower number is better.
			if ((player.rank <= placeNeeded))
				b = true;
			else
				b = false;
		}
		if((ruleFlags & (1 << 4)) != 0 ){
			if ((touchesLeft == 0))
				b = true;
			else
				b = false;

		}
		if((ruleFlags & (1 << 5)) != 0 ){
			if ((hitsLeft == 0))
				b = true;
			else
				b = false;

		}
		return b;
	}
	/**
	 * Resets per-race state and applies the mode: 2 is one car over three laps, 1 a four-car
	 * three-lap race with random opponent speed limits, 0 a challenge read by loadLevelParams.
	 * carTotal then decides how many cars run() simulates.
	 */
	public void setupLevel(int mode, int trackIndex, int challengeIndex) {
		raceMode = mode;
		tutorial = false;
		headStart = false;
		endDelay = ( countdown = 0 );
		racing = ( finished = false );
		flagImage = null;
		ruleFlags = 0;
		penaltyTimer = 0;
		timeLimit = 0;
		hitsLeft = 0;
		minSpeedSq = 0;
		placeNeeded = 0;
		touchesLeft = 0;
		if( mode == 2 ) {
			carTotal = 1;
			raceLaps = 3;
		}
		if( mode == 1 ) {
			carTotal = 4;
			raceLaps = 3;
			for( int a = 0; a < 3; a++ ) {
				// Since + binds tighter than <<, this is (r + trackIndex + 6) << 19 with r in
				// 0..3. Track 0 with r 0 gives 6 << 19 = 3145728, exactly the lower clamp; track 2
				// with r 3 gives 5767168, clamped to 5242880.
				int s = ( ( random.nextInt() & 7 ) >> 1 ) + ( trackIndex + 6 ) << 9 + 10;
				if( s > 5 * 1024 * 1024 ) {
					s = 5 * 1024 * 1024;
				} else if( s < 3 * 1024 * 1024 ) {
					s = 3 * 1024 * 1024;
				}
				vehicles[a].speedLimit = s;
			}
		}
		if( mode == 0 ) {
			// The challenge table may set carTotal to 4, in which case the opponents get the same
			// randomized limits as mode 1.
			loadLevelParams( trackIndex, challengeIndex );
			if( carTotal == 4 ) {
				for( int a = 0; a < 3; a++ ) {
					int s = ( ( random.nextInt() & 7 ) >> 1 ) + ( trackIndex + 6 ) << 9 + 10;
					if( s > 5 * 1024 * 1024 ) {
						s = 5 * 1024 * 1024;
					} else if( s < 3 * 1024 * 1024 ) {
						s = 3 * 1024 * 1024;
					}
					vehicles[a].speedLimit = s;
				}
			}
		}
	}
	/**
	 * Resets every key to released, applies the chosen control scheme, restarts the clock
	 * reference and starts a new PeriodicTask on this canvas with period argument 85, cancelling
	 * any previous task first.
	 */
	public void initRun() {
		keyStates = new byte[6];
		for( int a = 0; a < keyStates.length; a++ ) {
			keyStates[a] = 2;
		}
		if( player != null ) {
			player.controlsB = ( !NigelMidlet.controlsA );
		}
		lastTime = System.currentTimeMillis();
		lastIndex = -1;
		if( timer != null ) {
			timer.cancelTimer();
		}
		timer = new PeriodicTask( this, 85 );
		pendingExit = false;
	}
	/**
	 * Stops the tick source, drops the graphics wrapper and releases the map; HUD images are kept
	 * for the tutorial.
	 */
	public synchronized void stopGame() {
		if( timer != null ) {
			timer.cancelTimer();
		}
		Thread.yield();
		timer = null;
		directGraphics = null;
		track.release();
		if( !tutorial ) {
			releaseImages();
		}
	}

	/**
	 * Screens opened on purpose from this class set skipNextHide first, which swallows exactly one
	 * call. Any other hide outside loading stops the game and goes to the finish flow in the
	 * tutorial or to the main menu otherwise.
	 */
	public void hideNotify() {
		if( skipNextHide ) {
			skipNextHide = false;
			return;
		}
		if( !loading ) {
			stopGame();
			System.gc();
			if( tutorial ) {
				midlet.onRaceFinished();
				return;
			}
			midlet.showMainMenu( false );
		}
	}
	/**
	 * Lays the car's current frame mask around its pixel centre and tests it against the map; for
	 * 90 and 270 degree frames the box takes the rotated size. run() calls moveVehicle right after
	 * a true result, which reads the hit tile lists in track.
	 */
	public boolean hitsTrack( Car c ) {
		boolean[][] mask = getMask( c.frameIndex );
		byte rot = tileRotation[c.frameIndex];
		int width = mask.length;
		int height = mask[0].length;
		int angle = ScrollingTileMap.transformAngles[tileRotation[c.frameIndex]];
		if( angle == 90 || angle == 270 ) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		// Positions are 16.16 fixed point; shifting by 16 gives whole pixels.
		int centerX = c.posX >> 16;
		int centerY = c.posY >> 16;
		return track.overlapsTiles( centerX - ( width >> 1 ), centerY - ( height >> 1 ), width, height, rot, mask, true );
	}
	/**
	 * Resolves a track collision. With frameCollision the rotation just made is undone; otherwise
	 * the last movement step is undone and stepping stops. It then walks up to five hit tiles,
	 * applies each tile's side effects and hands the first direction code found to applySpin.
	 */
	public void moveVehicle( Car c, boolean frameCollision ) {
		int carX = c.posX >> 16;
		int carY = c.posY >> 16;
		boolean rightToLeft = false;
		if( frameCollision ) {
			// The turn counts as right-to-left when angle grew by less than 0x40000, four sectors
			// since sector = angle >> 16; this picks the side a corner deflects to.
			rightToLeft = ( c.angle - c.prevAngle ) > 0 &&
					( c.angle - c.prevAngle ) < 0x40000;
			c.angle = c.prevAngle;
			c.sector = c.angle >> 16;
			c.updateCell();
		}
		else {
			c.posX -= c.stepX;
			c.posY -= c.stepY;
			c.stepCount = 0;
		}
		int width = c.spriteWidth, height = c.spriteHeight;
		int angle = ScrollingTileMap.transformAngles[tileRotation[c.frameIndex]];
		if( angle == 90 || angle == 270 ) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		for( int a = 0; a < 5; a++ ) {
			int tileY = track.hitTileY[a];
			int tileX = track.hitTileX[a];
			// -1 in either list ends the hits.
			if( tileX == -1 || tileY == -1 ) {
				break;
			}
			// Map bytes are signed; masking gives the tile number 0..255.
			int tileIndex = track.tileMap[tileY][tileX] & 255;
			int tile0Left = tileX * track.tileWidth;
			int tile0Top = tileY * track.tileHeight;
			int direction;
			// Collision type 1 is a 45-degree wall through the tile's bottom-left corner for
			// transforms 1 and 3, or its top-left corner for 0 and 2; the side of it the car
			// centre lies on gives 6 or 7, 8 or 9.
			if( track.tileCollision[tileIndex] == 1 ) {
				// diagonal wall tile
				if( track.tileTransform[tileIndex] != 0 &&
						track.tileTransform[tileIndex] != 2 ) {
					int relX = ( c.posX >> 16 ) - tile0Left;
					if( ( c.posY >> 16 ) - ( tile0Top + track.tileHeight ) < -relX )
						direction = 6;
					else {
						direction = 7;
					}
				}
				else {
					int relX = ( c.posX >> 16 ) - tile0Left;
					if( ( c.posY >> 16 ) - tile0Top < relX )
						direction = 8;
					else {
						direction = 9;
					}
				}
				// A wall hit costs one under rule bit 1, at most once per 10 ticks through
				// penaltyTimer; reaching zero starts the 40-tick finish.
				if( ( ruleFlags & ( 1 << 1 ) ) != 0 && penaltyTimer == 0 && !finished ) {
					hitsLeft--;
					penaltyTimer = 10;
					if( hitsLeft <= 0 ) {
						finished = true;
						endDelay = 40;
						player.manual = false;
					}
				}
			}
			else {
				int halfW = track.tileWidth >> 1;
				int halfH = track.tileHeight >> 1;
				int tile1Left = tile0Left + halfW;
				int tile1Top = tile0Top + halfH;
				direction = -1;
				// Tile 184 is breakable and gets no bounce.
				if( tileIndex != 184 ) {
					// After a turn the car centre against the tile centre decides: more than half
					// a tile above or below gives 4 or 5, diagonal positions take the side
					// rightToLeft favours, left or right gives 2 or 3. Inside the half-tile box no
					// direction is set.
					if( frameCollision ) {
						int dX = tile1Left - carX;
						int dY = tile1Top - carY;
						if( dY > halfH ) {
							if( dX > halfW ) {
								direction = rightToLeft ? 4 : 2;
							}
							else if( dX < -halfW ) {
								direction = rightToLeft ? 3 : 4;
							}
							else {
								direction = 4;
							}
						}
						else if( dY < -halfH ) {
							if( dX > halfW ) {
								direction = rightToLeft ? 2 : 5;
							}
							else if( dX < -halfW ) {
								direction = rightToLeft ? 5 : 3;
							}
							else {
								direction = 5;
							}
						}
						else if( dX > halfW ) {
							direction = 2;
						}
						else if( dX < -halfW ) {
							direction = 3;
						}
					}
					else {
						// After a step the colliding point, the car's top-left plus the hit
						// offset, is compared with the tile centre; the four quadrants below tell
						// which side of the tile it entered.
						int dX = tile1Left - ( carX + ( track.hitOffsetX[a] -
								( width >> 1 ) ) ), dY = tile1Top - ( carY +
								( track.hitOffsetY[a] - ( height >> 1 ) ) );
						if( dX > 0 ) {
							if( dY > 0 ) {
								// The side is plain unless the point is the tile's top-left pixel;
								// there a solid (type 2) neighbour above or to the left decides,
								// else the car's own mask is probed along x then y with maskHit,
								// falling back to a diagonal code.
								if( dY - halfH != 0 ) {
									direction = 2;
								}
								else if( dX - halfW != 0 ) {
									direction = 4;
								}
								else if( tileY > 0 && track.tileCollision[track.tileMap[tileY - 1][tileX] &
										255] == 2 ) {
									direction = 4;
								}
								else if( tileX > 0 && track.tileCollision[track.tileMap[tileY][tileX - 1] &
										255] == 2 ) {
									direction = 2;
								}
								else {
									byte hitX = track.hitOffsetX[a];
									byte hitY = track.hitOffsetY[a];
									boolean[][] carCollision = getMask( c.frameIndex );
									byte carTransform = tileRotation[c.frameIndex];
									if( maskHit( hitX, hitY, 1, 0, carCollision, carTransform ) )
										direction = 4;
									else if( maskHit( hitX, hitY, 0, 1, carCollision, carTransform ) )
										direction = 2;
									else
										direction = 6;
								}
							}
							else {
								// Same scheme for the tile's bottom-left pixel, checking the
								// neighbours above and to the right.
								if( dY + halfH != 1 ) {
									direction = 2;
								}
								else if( dX - halfW != 0 ) {
									direction = 5;
								}
								else if( tileY > 0 && track.tileCollision[track.tileMap[tileY - 1][tileX] &
										255] == 2 ) {
									direction = 5;
								}
								else if( tileX < track.mapCols - 1 && track.tileCollision[track.tileMap[tileY][tileX + 1] &
										255] == 2 ) {
									direction = 2;
								}
								else {
									byte hitX = track.hitOffsetX[a];
									byte hitY = track.hitOffsetY[a];
									boolean[][] carCollision = getMask( c.frameIndex );
									byte carTransform = tileRotation[c.frameIndex];
									if( maskHit( hitX, hitY, 1, 0, carCollision, carTransform ) )
										direction = 5;
									else if( maskHit( hitX, hitY, 0, -1, carCollision, carTransform ) )
										direction = 2;
									else
										direction = 9;
								}
							}
						}
						else {
							// Same scheme for the top-right pixel, checking the neighbours below
							// and to the left.
							if( dY > 0 ) {
								if( dY - halfH != 0 ) {
									direction = 3;
								}
								else if( dX + halfW != 1 ) {
									direction = 4;
								}
								else if( tileY < track.mapRows - 1 && track.tileCollision[track.tileMap[tileY + 1][tileX] &
										255] == 2 ) {
									direction = 4;
								}
								else if( tileX > 0 && track.tileCollision[track.tileMap[tileY][tileX - 1] &
										255] == 2 ) {
									direction = 3;
								}
								else {
									byte hitX = track.hitOffsetX[a];
									byte hitY = track.hitOffsetY[a];
									boolean[][] carCollision = getMask( c.frameIndex );
									byte carTransform = tileRotation[c.frameIndex];
									if( maskHit( hitX, hitY, -1, 0, carCollision, carTransform ) )
										direction = 4;
									else if( maskHit( hitX, hitY, 0, 1, carCollision, carTransform ) )
										direction = 3;
									else
										direction = 8;
								}
							}
							else {
								// Same scheme for the bottom-right pixel, checking the neighbours
								// below and to the right.
								if( dY + halfH != 1 ) {
									direction = 3;
								}
								else if( dX + halfW != 1 ) {
									direction = 5;
								}
								else if( tileY < track.mapRows - 1 && track.tileCollision[track.tileMap[tileY + 1][tileX] &
										255] == 2 ) {
									direction = 5;
								}
								else if( tileX < track.mapCols - 1 && track.tileCollision[track.tileMap[tileY][tileX + 1] &
										255] == 2 ) {
									direction = 3;
								}
								else {
									byte hitX = track.hitOffsetX[a];
									byte hitY = track.hitOffsetY[a];
									boolean[][] carCollision = getMask( c.frameIndex );
									byte carTransform = tileRotation[c.frameIndex];
									if( maskHit( hitX, hitY, -1, 0, carCollision, carTransform ) )
										direction = 5;
									else if( maskHit( hitX, hitY, 0, -1, carCollision, carTransform ) )
										direction = 3;
									else
										direction = 7;
								}
							}
						}
					}
				}
				// Non-diagonal tiles also count against the wall budget, tile 184 included.
				if( ( ruleFlags & ( 1 << 1 ) ) != 0 && penaltyTimer == 0 && !finished ) {
					hitsLeft--;
					penaltyTimer = 10;
					if( hitsLeft <= 0 ) {
						finished = true;
						endDelay = 40;
						player.manual = false;
					}
				}
				// Smashing tile 184 turns it into 185, stored as the signed byte -71, whose image
				// loadLevel always keeps. The car keeps three quarters of its speed after a turn
				// or half after a step, and under rule bit 5 one more target is counted off.
				if( tileIndex == 184 ) {
					track.tileMap[tileY][tileX] = -71;
					track.markDirty( tileY, tileX );
					direction = -1;
					if( frameCollision ) {
						c.speedX -= c.speedX >> 2;
						c.speedY -= c.speedY >> 2;
					}
					else {
						c.speedX >>= 1;
						c.speedY >>= 1;
					}
					if( ( ruleFlags & ( 1 << 5 ) ) != 0 && !finished ) {
						hitsLeft--;
						if( hitsLeft <= 0 ) {
							finished = true;
							endDelay = 40;
							player.manual = false;
						}
					}
				}
				else if( tileIndex >= 141 && tileIndex <= 144 ) {
					c.speedX >>= 1;
					c.speedY >>= 1;
					track.tileMap[tileY][tileX] += 4;
					track.markDirty( tileY, tileX );
				}
			}
			// Only the first tile that yields a direction is applied; the remaining hits are left.
			if( direction != -1 ) {
				c.applySpin( direction );
				return;
			}
		}
	}
	/**
	 * Walks from (x, y) in steps of offset along x, or else of offsety along y, in the car's
	 * displayed frame; rot 1, 2 and 3 remap each point into the stored [x][y] bitmap. Returns true
	 * at the first set cell and false on leaving the mask; with offset non-zero the y walk is
	 * never reached.
	 */
	public boolean maskHit( int x, int y, int offset, int offsety, boolean[][] mask, int rot ) {
		int width = mask.length;
		int height = mask[0].length;
		if( offset != 0 ) {
			int a = offset;
			while( true ) {
				int stepX = x + a;
				int realX;
				int realY;
				if( rot == 1 ) {
					realX = stepX;
					realY = height - y - 1;
				}
				else if( rot == 3 ) {
					realY = stepX;
					realX = width - y - 1;
				}
				else if( rot == 2 ) {
					realX = width - stepX - 1;
					realY = height - y - 1;
				}
				else {
					realX = stepX;
					realY = y;
				}
				if( realX < 0 || realY < 0 || realX > width -
						1 || realY > height - 1 ) {
					return false;
				}
				if( mask[realX][realY] ) {
					return true;
				}
				a += offset;
			}
		}
		if( offsety != 0 ) {
			int a = offsety;
			while( true ) {
				int stepY = y + a;
				int realX;
				int realY;
				if( rot == 1 ) {
					realX = x;
					realY = height - stepY - 1;
				}
				else if( rot == 3 ) {
					realY = x;
					realX = width - stepY - 1;
				}
				else if( rot == 2 ) {
					realX = width - x - 1;
					realY = height - stepY - 1;
				}
				else {
					realX = x;
					realY = stepY;
				}
				if( realX < 0 || realY < 0 || realX > width -
						1 || realY > height - 1 ) {
					return false;
				}
				if( mask[realX][realY] ) {
					return true;
				}
				a += offsety;
			}
		}
		return false;
	}
	/**
	 * Cheap box test on the rotated sprite sizes first, then a pixel test of the two masks over
	 * their overlap.
	 */
	public boolean vehiclesOverlap( Car c1, Car c2 ) {
		int c1X = c1.posX, c1Y = c1.posY, c2X = c2.posX, c2Y = c2.posY;
		boolean[][] mask1 = getMask( c1.frameIndex );
		boolean[][] mask2 = getMask( c2.frameIndex );
		int width1 = mask1.length, height1 = mask1[0].length;
		byte collisionTransform1 = tileRotation[c1.frameIndex];
		// Transforms 1 and 3 are quarter turns, so width and height swap.
		if( collisionTransform1 == 1 || collisionTransform1 == 3 ) {
			int tmp = width1;
			width1 = height1;
			height1 = tmp;
		}
		int width2 = mask2.length, height2 = mask2[0].length;
		byte collisionTransform2 = tileRotation[c2.frameIndex];
		if( collisionTransform2 == 1 || collisionTransform2 == 3 ) {
			int tmp = width2;
			width2 = height2;
			height2 = tmp;
		}
		c1X = c1X >> 16;
		c1Y = c1Y >> 16;
		c2X = c2X >> 16;
		c2Y = c2Y >> 16;
		int c1Left = c1X - ( width1 >> 1 ), c1Top = c1Y -
				( height1 >> 1 );
		int c2Left = c2X - ( width2 >> 1 ), c2Top = c2Y -
				( height2 >> 1 );
		if( rectsOverlap( c1Left, c1Top, c1Left +
				width1, c1Top + height1, c2Left, c2Top, c2Left + width2, c2Top +
				height2 ) ) {
			if( masksOverlap( c1Left, c1Top, width1, height1, mask1,
					tileRotation[c1.frameIndex], c2Left, c2Top, width2, height2, mask2, tileRotation[c2.frameIndex] ) ) {
				return true;
			}
		}
		return false;
	}
	/**
	 * The moving car steps back, the two exchange velocities and each keeps three quarters: a
	 * speedX of 400 becomes 300. Zeroing stepCount ends the mover's step loop in run(), and
	 * applyPenalty counts a rule-bit-4 contact for any pair of cars.
	 */
	public void swapVehicles( Car hit, Car hitting ) {
		applyPenalty();
		hit.posX -= hit.stepX;
		hit.posY -= hit.stepY;
		hit.stepCount = 0;
		int swpX = hitting.speedX, swpY = hitting.speedY;
		hitting.speedX = hit.speedX;
		hitting.speedY = hit.speedY;
		hit.speedX = swpX;
		hit.speedY = swpY;
		hitting.speedX -= hitting.speedX >> 2;
		hitting.speedY -= hitting.speedY >> 2;
		hit.speedX -= hit.speedX >> 2;
		hit.speedY -= hit.speedY >> 2;
	}
	/**
	 * Finds the overlap of the two boxes as a start offset inside each (ax/ay, bx/by) plus a size:
	 * aX 10 and bX 15, both 12 wide, gives ax 5 and width 7. Each overlap pixel is mapped back
	 * through its transform into the stored mask, and a null mask counts as solid; true at the
	 * first pixel set in both.
	 */
	public boolean masksOverlap( int aX, int aY, int aWidth, int aHeight, boolean[][] maskA, byte transformA, int bX, int bY, int bWidth, int bHeight, boolean[][] maskB, byte transformB ) {
		int ax = 0, ay = 0, bx = 0, by = 0;
		int height = 0, width = 0;
		if( bX < aX ) {
			bx = aX - bX;
			width = bWidth - bx;
			if( width > aWidth ) {
				width = aWidth;
			}
		}
		else if( bX >= aX ) {
			ax = bX - aX;
			width = aWidth - ax;
			if( width > bWidth ) {
				width = bWidth;
			}
		}
		if( bY < aY ) {
			by = aY - bY;
			height = bHeight - by;
			if( height > aHeight ) {
				height = aHeight;
			}
		}
		else if( bY >= aY ) {
			ay = bY - aY;
			height = aHeight - ay;
			if( height > bHeight ) {
				height = bHeight;
			}
		}
		for( int y = 0; y < height; y++ ) {
			for( int x = 0; x < width; x++ ) {
				boolean aset = false, bset = false;
				if( maskA == null ) {
					aset = true;
				}
				else {
					int aXp = x + ax, aYp = y + ay;
					if( transformA == 1 ) {
						int swap = aXp;
						aXp = aYp;
						aYp = aWidth - swap - 1;
					}
					else if( transformA == 3 ) {
						int swap = aXp;
						aXp = aHeight - aYp - 1;
						aYp = swap;
					}
					else if( transformA == 2 ) {
						aXp = aWidth - aXp - 1;
						aYp = aHeight - aYp - 1;
					}
					aset = maskA[aXp][aYp];
				}
				// B is read only where A is set.
				if( aset ) {
					if( maskB == null ) {
						bset = true;
					}
					else {
						int bXp = x + bx, bYp = y + by;
						if( transformB == 1 ) {
							int swap = bXp;
							bXp = bYp;
							bYp = bWidth - swap - 1;
						}
						else if( transformB == 3 ) {
							int swap = bXp;
							bXp = bHeight - bYp - 1;
							bYp = swap;
						}
						else if( transformB == 2 ) {
							bXp = bWidth - bXp - 1;
							bYp = bHeight - bYp - 1;
						}
						bset = maskB[bXp][bYp];
					}
					if( bset ) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Counts one car contact under rule bit 4, at most once per 10 ticks, and starts the 40-tick
	 * finish when the budget runs out.
	 */
	public void applyPenalty() {
		if( ( ruleFlags & ( 1 << 4 ) ) != 0 && penaltyTimer == 0 && !finished ) {
			penaltyTimer = 10;
			touchesLeft--;
			if( touchesLeft <= 0 ) {
				finished = true;
				endDelay = 40;
				player.manual = false;
			}
		}
	}
	/**
	 * Lays a skid mark while the player steers past turnLimit but below slideLimit, at most every
	 * 10 ticks, into the next ring slot. Only the eight sectors listed get a mark; it sits half a
	 * sprite from the car centre, and its direction index comes from sector and steer sign.
	 */
	public void updateSkids() {
		// Shifting by 15 instead of 16 gives half the sprite size in 16.16 units: a 12-pixel
		// sprite gives 6 << 16.
		int halfWidth = player.spriteWidth << ( 16 - 1 );
		int halfHeight = player.spriteHeight << ( 16 - 1 );
		int angle = ScrollingTileMap.transformAngles[tileRotation[player.frameIndex]];
		if( angle == 90 || angle == 270 ) {
			int tmp = halfWidth;
			halfWidth = halfHeight;
			halfHeight = tmp;
		}
		if( Math.abs( player.steerAngle ) >= player.turnLimit &&
				Math.abs( player.steerAngle ) < player.slideLimit && effectCooldown == 0 ) {
			boolean lstfr = player.steerAngle < 0;
			switch( player.sector ) {
				default:
					break;
				// Diagonal sectors use carImages[1] with direction indexes 0–3 or 4–7.
				case 2:
				case 6:
				case 10:
				case 14:
					effectX[effectIndex] = player.posX;
					effectY[effectIndex] = player.posY;
					effectKind[effectIndex] = 1;
					if( lstfr ) {
						effectDir[effectIndex] = 0;
					}
					else {
						effectDir[effectIndex] = 4;
					}
					if( player.sector == 2 ) {
						effectDir[effectIndex] += ( byte )( lstfr ? 0 : 1 );
						effectX[effectIndex] -= halfWidth;
						effectY[effectIndex] += halfHeight;
					}
					else if( player.sector == 6 ) {
						effectDir[effectIndex] += ( byte )( lstfr ? 1 : 0 );
						effectX[effectIndex] -= halfWidth;
						effectY[effectIndex] -= halfHeight;
					}
					else if( player.sector == 10 ) {
						effectDir[effectIndex] += ( byte )( lstfr ? 2 : 3 );
						effectX[effectIndex] += halfWidth;
						effectY[effectIndex] -= halfHeight;
					}
					else if( player.sector == 14 ) {
						effectDir[effectIndex] += ( byte )( lstfr ? 3 : 2 );
						effectX[effectIndex] += halfWidth;
						effectY[effectIndex] += halfHeight;
					}
					effectCooldown = 10;
					effectIndex++;
					break;
				// Axis sectors use carImages[0] with direction indexes 0–3 or 8–11.
				case 4:
				case 8:
				case 12:
				case 0:
					effectX[effectIndex] = player.posX;
					effectY[effectIndex] = player.posY;
					effectKind[effectIndex] = 0;
					if( lstfr ) {
						effectDir[effectIndex] = 0;
					}
					else {
						effectDir[effectIndex] = 8;
					}
					if( player.sector == 0 ) {
						effectY[effectIndex] += halfHeight;
					}
					else if( player.sector == 4 ) {
						effectDir[effectIndex] += ( byte )( lstfr ? 1 : 3 );
						effectX[effectIndex] -= halfWidth;
					}
					else if( player.sector == 8 ) {
						effectDir[effectIndex] += 2;
						effectY[effectIndex] -= halfHeight;
					}
					else if( player.sector == 12 ) {
						effectDir[effectIndex] += ( byte )( lstfr ? 3 : 1 );
						effectX[effectIndex] += halfWidth;
					}
					effectCooldown = 10;
					effectIndex++;
					break;
			}
			// Wraps the ring; once wrapped, all eight slots stay filled.
			if( effectIndex >= 8 ) {
				effectIndex = 0;
			}
		}
		if( effectCooldown > 0 )
			effectCooldown--;
	}
	/**
	 * Adds real time since the last tick to both race clocks, then ends the race when a time limit
	 * has run out.
	 */
	public void updateClock() {
		long now = System.currentTimeMillis();
		long delta = now - lastTime;
		lastTime = now;
		elapsedMillis += delta;
		lapMillis += delta;
		// 599000 ms is 9:59, the most the three HUD digits show.
		if( lapMillis > 599000 ) {
			lapMillis = 599000;
		}
		if( ( ruleFlags & ( 1 << 0 ) ) != 0 &&
				timeLimit - elapsedMillis / 1000 <= 0 ) {
			finished = true;
			endDelay = 40;
			player.manual = false;
		}
	}
	/**
	 * Keeps the smaller lap time and starts the next lap from zero.
	 */
	public void recordBest() {
		if( bestLapMillis == 0 || bestLapMillis > lapMillis ) {
			bestLapMillis = lapMillis;
		}
		lapMillis = 0;
	}
	/**
	 * countdown frames run first, while paint fades in; then elapsedMillis drives beeps at 0, 1
	 * and 2 s, a different sound at 3 s, and at 4 s the start phase ends with both clocks reset.
	 * lastTime is refreshed at each phase change so earlier time does not enter the race clock.
	 */
	public void updateCountdown() {
		if( countdown > 0 ) {
			countdown--;
			if( countdown <= 0 ) {
				lastTime = System.currentTimeMillis();
			}
			return;
		}
		long cl = System.currentTimeMillis(), lt = cl - lastTime;
		lastTime = cl;
		long a = elapsedMillis;
		elapsedMillis += lt;
		// 1000 + 1000 + 500 ms: with headStart the player is held from 2.5 s until 4 s.
		if( headStart && elapsedMillis > 1000 + 1000 + 500 ) {
			playerWaiting = true;
		}
		// a is 0 only on the first timed frame, since elapsedMillis was zeroed on load.
		if( ( a == 0 || ( a < 1000 && elapsedMillis >= 1000 ) ||
				( a < 2000 && elapsedMillis >= 2000 ) ) ) {
			midlet.playSound( 0 );
		}
		else if( a < 3000 && elapsedMillis >= 3000 ) {
			midlet.playSound( 1 );
		}
		if( elapsedMillis >= 4000 ) {
			racing = false;
			playerWaiting = false;
			elapsedMillis = 0;
			lapMillis = 0;
			lastTime = System.currentTimeMillis();
		}
	}
	/**
	 * Moves a stuck car back depth waypoints behind its target; if that spot overlaps another car
	 * it restores the position and tries one further back, giving up after depth 7. On success it
	 * stamps frameMark and moves the waypoint counters back with wrap-around: target 1, depth 2
	 * and 20 waypoints give index 19.
	 */
	public void placeVehicle( Car c, int depth ) {
		int left = track.viewportX, top = track.viewportY,
				right = track.viewportX + track.viewportWidth, bottom = track.viewportY +
				track.viewportHeight;
		int width = c.spriteWidth, height = c.spriteHeight;
		int cLeft = track.toScreenX( c.posX ) - ( width >> 1 ), cTop = track.toScreenY( c.posY ) -
				( height >> 1 );
		int cRight = cLeft + width, cBottom = cTop + height;
		int index = c.targetWaypoint - depth;
		if( index < 0 ) {
			index += Car.waypointX.length;
		}
		int nextX = Car.waypointX[index];
		int nextY = Car.waypointY[index];
		int nextLeft = nextX - ( width >> 1 ), nextTop = nextY -
				( height >> 1 );
		int nextRight = nextX + ( width >> 1 ), nextBottom = nextY +
				( height >> 1 );
		int swapX = c.posX, swapY = c.posY;
		// Waypoints are whole pixels; positions are 16.16.
		c.posX = nextX << 16;
		c.posY = nextY << 16;
		boolean collision = false;
		for( int a = vehicles.length - 1; a >= 0; a-- ) {
			Car intersect;
			if( ( ( intersect = vehicles[a] ) != c ) && vehiclesOverlap( c, intersect ) ) {
				collision = true;
				break;
			}
		}
		if( collision ) {
			c.posX = swapX;
			c.posY = swapY;
			if( depth <= 6 ) {
				placeVehicle( c, depth + 1 );
			}
		}
		else {
			c.frameMark = tick;
			c.waypointIndex -= depth;
			c.nextWaypoint -= depth;
			c.targetWaypoint = ( byte )index;
			if( c.waypointIndex < 0 ) {
				c.waypointIndex += ( byte )Car.waypointX.length;
			}
			if( c.nextWaypoint < 0 ) {
				c.nextWaypoint += ( byte )Car.waypointX.length;
			}
		}
	}
	/**
	 * One game tick. A pending exit is served first and returns; a load happens before anything
	 * reads vehicles; the start sequence runs before simulation; cars are steered, moved and
	 * checked in slot order; then the camera and map are updated and the frame is painted before
	 * returning.
	 */
	public void run() {
		tick++;
		System.gc();
		// Re-asserts the backlight every 100 ticks.
		if( --lightTimer < 0 ) {
			DeviceControl.setLights( 0, 100 );
			lightTimer = 100;
		}
		if( pendingExit ) {
			pendingExit = false;
			// Swallows the next hideNotify so it does not run its stop-and-leave path again.
			skipNextHide = true;
			stopGame();
			if( tutorial ) {
				midlet.onRaceFinished();
				tutorial = false;
				return;
			}
			// inRace set by the exit key sends the player to the main menu; cleared by a normal
			// end, it goes to the finish flow.
			if( midlet.inRace ) {
				midlet.showMainMenu( false );
			}
			else {
				midlet.onRaceFinished();
			}
			return;
		}
		if( ( loading ) ) {
			bestLapMillis = 0;
			loadProgress = 0;
			// Paints the empty progress bar before the long load starts.
			repaint();
			serviceRepaints();
			if( tutorial ) {
				loadLevel( 0 );
				resetRun();
				activeIndex = 0;
			}
			else {
				// Race levels are numbered from 1, level 0 being the tutorial; the challenge index
				// is passed one lower.
				loadLevel( midlet.trackIndex + 1 );
				setupLevel( midlet.raceMode, midlet.trackIndex,
						midlet.challengeIndex - 1 );
				racing = true;
				countdown = 30;
				// Starting ranks follow slot order.
				for( int a = 0; a < carTotal; a++ ) {
					vehicles[a].rank = ( byte )( a + 1 );
				}
				// With two cars, the second takes the first car's x for sectors 4 and 12, or its y
				// for sectors 0 and 8.
				if( carTotal == 2 ) {
					if( vehicles[1].sector == 4 || vehicles[1].sector == 12 ) {
						vehicles[1].posX = vehicles[0].posX;
						vehicles[1].updateCell();
					}
					else if( vehicles[1].sector == 0 || vehicles[1].sector == 8 ) {
						vehicles[1].posY = vehicles[0].posY;
						vehicles[1].updateCell();
					}
				}
				// The player is the last simulated slot and the camera follows it; midlet tuning,
				// when set, overrides its speed limit, boost and brake.
				player = vehicles[carTotal - 1];
				activeIndex = carTotal - 1;
				player.enterManual();
				cameraX = player.cellX;
				cameraY = player.cellY;
				player.controlsB = ( !NigelMidlet.controlsA );
				if( midlet.carSpeedLimit != 0 ) {
					player.speedLimit = midlet.carSpeedLimit;
					player.boostPower = ( short )midlet.carBoostPower;
					player.brakeForce = ( short )midlet.carBrakeForce;
				}
			}
			// Fresh skid ring: every slot at 0,0, so paint draws none.
			effectX = new int[8];
			effectY = new int[8];
			effectKind = new short[8];
			effectDir = new byte[8];
			effectIndex = ( effectCooldown = 0 );
			elapsedMillis = ( lapMillis = 0 );
			loading = false;
		}
		else if( ( pendingLoad ) ) {
			// Reloads only the HUD images, six progress steps.
			System.gc();
			loadProgress = 0;
			loadImages();
			pendingLoad = false;
		}
		if( ( racing ) ) {
			updateCountdown();
		}
		// Simulation runs once the start phase is over, or during it when playerWaiting lets the
		// other cars go.
		if( !( ( racing ) && !playerWaiting ) ) {
			if( ( finished ) ) {
				// Only the first of the 40 end frames plays a sound: sound 2 when mode 2, first
				// place in mode 1 or checkGoal in mode 0 holds, sound 3 otherwise.
				if( endDelay == 40 ) {
					if( !( midlet.raceMode == 2 ||
							( midlet.raceMode == 1 && player.rank == 1 ) ||
							( midlet.raceMode == 0 &&
									checkGoal() ) ) )
						midlet.playSound( 3 );
					else
						midlet.playSound( 2 );
				}
				endDelay--;
				if( endDelay <= 0 ) {
					finished = false;
					midlet.inRace = false;
					pendingExit = true;
					return;
				}
			}
			else {
				updateClock();
			}
			if( ( tutorial ) ) {
				// upper three bits of the waypoint flags drive the tutorial
				byte markup = ( byte )( tileFlags[player.targetWaypoint] >> 5 );
				// 3 brakes, 2 drifts while speedSq is at least 1572864, and 1 shows a hint once,
				// its bits being cleared so it does not repeat; the tick ends there.
				if( markup == 3 ) {
					player.braking = true;
				}
				else {
					player.braking = false;
				}
				if( markup == 2 ) {
					if( player.speedSq >= 384 * 1024 * 4 ) {
						player.drifting = true;
					}
					else {
						player.drifting = false;
					}
				}
				else {
					player.drifting = false;
				}
				if( markup == 1 ) {
					skipNextHide = true;
					midlet.showTutorialHint();
					tileFlags[player.targetWaypoint] = ( byte )( tileFlags[player.targetWaypoint] &
							31 );
					return;
				}
				// Reaching the last waypoint ends the tutorial.
				if( player.targetWaypoint == Car.waypointX.length -
						1 ) {
					midlet.inRace = false;
					pendingExit = true;
					return;
				}
			}
			else if( !( ( racing ) ) ) {
				handleInput();
			}
			for( int a = 0; a < carTotal; a++ ) {
				Car c = vehicles[a];
				if( !playerWaiting || c != player ) {
					// An opponent not placed for 300 ticks is respawned.
					if( c != player && tick - c.frameMark > 60 * 5 ) {
						placeVehicle( c, 1 );
					}
					c.updateSteering();
					c.updateCell();
					// A turn that hits the track is undone by moveVehicle; one that hits a car
					// restores prevAngle directly and, for the player, counts a contact.
					if( !hitsTrack( c ) ) {
						for( int b = 0; b < carTotal; b++ ) {
							if( a != b ) {
								if( vehiclesOverlap( c, vehicles[b] ) ) {
									if( c == player ) {
										applyPenalty();
									}
									c.angle = c.prevAngle;
									c.sector = c.angle >> 16;
									c.updateCell();
									break;
								}
							}
						}
					}
					else {
						moveVehicle( c, true );
					}
					// updatePhysics sets stepCount and each step moves the car and checks again. A
					// track hit undoes the step and stops; a car hit swaps velocities, which
					// zeroes stepCount; either involving the player may vibrate.
					for( c.updatePhysics(); c.stepCount > 0; ) {
						c.move();
						if( !hitsTrack( c ) ) {
							for( int b = 0; b < carTotal; b++ ) {
								if( a != b ) {
									Car other = vehicles[b];
									if( vehiclesOverlap( c, other ) ) {
										swapVehicles( c, other );
										if( c == player || other == player ) {
											alertSpeed();
											break;
										}
										break;
									}
								}
							}
						}
						else {
							if( c == player ) {
								alertSpeed();
							}
							moveVehicle( c, false );
							break;
						}
					}
					if( c == player ) {
						updateSkids();
					}
					c.updateTarget();
					if( !( finished ) ) {
						for( int b = 0; b < carTotal; b++ ) {
							if( a != b ) {
								c.rankAgainst( vehicles[b] );
							}
						}
						// A checkpoint crossing that leaves lap at 1 records no lap time.
						if( c.checkCheckpoint() && c == player ) {
							if( player.lap != 1 ) {
								recordBest();
							}
						}
					}
					c.updateCell();
					if( c == vehicles[activeIndex] && !( ( finished ) ) ) {
						cameraX = c.cellX;
						cameraY = c.cellY;
					}
					if( c == player && !( ( finished ) ) ) {
						// Dropping below the minimum speed after the grace ticks exits at once,
						// with no 40-tick finish or result sound.
						if( ( ruleFlags & ( 1 << 2 ) ) != 0 && penaltyTimer == 0 && minSpeedSq > c.speedSq ) {
							midlet.inRace = false;
							pendingExit = true;
						}
						// Passing the final lap starts the finish and takes the car out of manual
						// control.
						if( c.lap > raceLaps ) {
							finished = true;
							endDelay = 40;
							c.manual = false;
						}
					}
				}
			}
			if( penaltyTimer != 0 ) {
				penaltyTimer--;
			}
		}
		track.setFocus( cameraX, cameraY );
		if( !( ( finished ) ) ) {
			// Leads the view against the motion: velocity over speedLimit / 128, so a car at its
			// limit along one axis gives -128. speedLimit must be at least 128 or this divides by
			// zero.
			track.follow( -vehicles[activeIndex].speedX /
					( vehicles[activeIndex].speedLimit >> 7 ),
					-vehicles[activeIndex].speedY / ( vehicles[activeIndex].speedLimit >> 7 ) );
		}
		track.update();
		dirty = true;
		repaint();
		serviceRepaints();
	}
	/**
	 * Vibrates on a hit above the speed threshold, at most once a second.
	 */
	public void alertSpeed() {
		long now;
		if( player.speedSq > 3195392 && ( now = System.currentTimeMillis() ) > flashUntil ) {
			NigelMidlet.vibrate( 75, 75 );
			flashUntil = now + 1000;
		}
	}
	public void paint( Graphics g ) {
		if( ( loading || pendingLoad ) ) {
			g.setColor( 0 );
			// The screen is 96 × 65: a 53-pixel play area above a 12-pixel HUD.
			g.fillRect( 0, 0, 96, 53 + 12 );
			// loadLevel makes 18 progressStep calls and loadImages 6, so the bar reaches its full
			// 82 pixels as either ends; 9 of 18 gives 41.
			int PROGRESS_WIDTH = 82, le =
					loadProgress * PROGRESS_WIDTH /
							( loading ? 18 : 6 );
			g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
			g.setColor( 0xFFFFFF );
			g.drawString( "Loading…", 5, 28, Graphics.BOTTOM | Graphics.LEFT );
			g.drawRect( 5, 30, 86, 6 );
			g.fillRect( 7, 32, le, 3 );
		}
		else if( ( dirty ) ) {
			int transforms[] = ScrollingTileMap.transformAngles;
			track.paint( g );
			if( directGraphics == null ) {
				directGraphics = DirectUtils.getDirectGraphics( g );
			}
			int left = track.viewportX, top = track.viewportY,
					right = track.viewportX + track.viewportWidth, bottom = track.viewportY +
					track.viewportHeight;
			// Effects go before cars so cars cover skid marks; each 20 × 20 image is centred on
			// its point.
			for( int a = 0; a < 8 && ( effectX[a] != 0 || effectY[a] != 0 ); a++ ) {
				int x = track.toScreenX( effectX[a] ) - 10, y = track.toScreenY( effectY[a] ) - 10;
				if( rectsOverlap( left, top, right, bottom, x, y, x + 20, y + 20 ) ) {
					directGraphics.drawImage( carImages[effectKind[a]], x, y,
							Graphics.TOP | Graphics.LEFT, transforms[effectDir[a]] );
				}
			}
			Car c;
			for( int a = 0; a < carTotal; a++ ) {
				c = vehicles[a];
				int width = c.spriteWidth, height = c.spriteHeight;
				int angle = transforms[tileRotation[c.frameIndex]];
				if( angle == 90 || angle == 270 ) {
					int tmp = width;
					width = height;
					height = tmp;
				}
				int x = track.toScreenX( c.posX ) - ( width >> 1 ), y = track.toScreenY( c.posY ) -
						( height >> 1 );
				// During the start phase every car is shifted horizontally four pixels per
				// remaining countdown frame when the player faces sector 4 or 12.
				if( racing ) {
					if( player.sector == 4 ) {
						x -= countdown << 2;
					}
					else if( player.sector == 12 ) {
						x += countdown << 2;
					}
				}
				if( rectsOverlap( left, top, right, bottom, x, y, x + ( width ), y + ( height ) ) ) {
					int imgFrame = tileImageIndex[c.frameIndex];
					// The player's frames are the copies decoded with the chosen car palette, four
					// entries later in tileImages; past slideLimit a drift overlay is drawn first
					// at one sprite edge chosen by the axis sector.
					if( c == player ) {
						imgFrame += 4;
						if( Math.abs( player.steerAngle ) >= player.slideLimit ) {
							Image overlay = carImages[2];
							int ccX = x + ( width >> 1 ), ccY = y + ( height >> 1 );
							int oX = overlay.getWidth() >> 1, oY =
									overlay.getHeight() >> 1;
							if( player.sector == 0 ) {
								directGraphics.drawImage( overlay, ccX - oX, ccY +
										( height >> 1 ) - oY, Graphics.TOP | Graphics.LEFT,
										transforms[0] );
							}
							else if( player.sector == 4 ) {
								directGraphics.drawImage( overlay, ccX + ( -( width >> 1 ) ) - oY, ccY - oX,
										Graphics.TOP | Graphics.LEFT, transforms[1] );
							}
							else if( player.sector == 8 ) {
								directGraphics.drawImage( overlay, ccX - oX, ccY + ( -( height >> 1 ) ) -
										oY, Graphics.TOP | Graphics.LEFT, transforms[2] );
							}
							else if( player.sector == 12 ) {
								directGraphics.drawImage( overlay, ccX + ( width >> 1 ) - oY, ccY - oX, Graphics.TOP | Graphics.LEFT,
										transforms[3] );
							}
						}
					}
					directGraphics.drawImage( tileImages[imgFrame], x, y,
							Graphics.TOP | Graphics.LEFT, angle );
				}
			}
			drawHud( g );
			final int BOX_WIDTH = 96;
			final int BOX_HEIGHT = 65;
			// Countdown text is clipped to the play area above the HUD.
			g.setClip( 0, 0, BOX_WIDTH, 53 );
			final int CENTER_X = 48,
					CENTER_Y = 30;
			if( ( racing ) && countdown <= 0 ) {
				if( ( ( elapsedMillis < 1000 ) ) )
					drawCountdownDigit( g, '3', CENTER_X, CENTER_Y );
				else if( ( ( elapsedMillis < 2000 ) ) )
					drawCountdownDigit( g, '2', CENTER_X, CENTER_Y );
				else if( ( ( elapsedMillis < 3000 ) ) )
					drawCountdownDigit( g, '1', CENTER_X, CENTER_Y );
				else {
					g.setColor( 0xffffff );
					g.drawString( "GO", CENTER_X + 1, CENTER_Y + 1, Graphics.TOP | Graphics.HCENTER );
					g.drawString( "GO", CENTER_X - 1, CENTER_Y - 1,
							Graphics.TOP | Graphics.HCENTER );
					g.drawString( "GO", CENTER_X + 1, CENTER_Y - 1,
							Graphics.TOP | Graphics.HCENTER );
					g.drawString( "GO", CENTER_X - 1, CENTER_Y + 1,
							Graphics.TOP | Graphics.HCENTER );
					g.setColor( 0 );
					g.drawString( "GO", CENTER_X, CENTER_Y, Graphics.TOP | Graphics.HCENTER );
				}
			}
			if( ( racing ) && countdown > 22 ) {
				int cX = g.getClipX(), cY =
						g.getClipY(), cW = g.getClipWidth(), cH = g.getClipHeight();
				g.setClip( 0, 0, BOX_WIDTH, BOX_HEIGHT );
				// fade in from black during the first frames of the countdown
				int alpha = 255 - 30 * ( 30 - countdown ) << 24;
				int[] pi = new int[] { 0, BOX_WIDTH, BOX_WIDTH, 0 };
				int[] pj = new int[] { 0, 0, BOX_HEIGHT, BOX_HEIGHT };
				directGraphics.fillPolygon( pi, 0, pj, 0, 4, alpha );
				g.setClip( cX, cY, cW, cH );
			}
			if( ( tutorial ) ) {
				// Shows the key for the next waypoint from the low five bits of its flags.
				drawPosition( g, tileFlags[player.targetWaypoint] & 31 );
			}
		}

	}
	/**
	 * The digit image is a vertical strip of 4 × 6 cells; clipping to one cell and shifting the
	 * image up by idx × 6 shows cell idx, including cells 10 and 11 that drawHud also uses.
	 */
	public void drawDigitCell(Graphics g, int left, int top, int idx) {
		g.setClip(left, top, 4, 6);
		g.drawImage(digitImage, left, top - idx * 6, Graphics.TOP | Graphics.LEFT);
	}

	public void drawHud(Graphics g) {
		// During the start phase the clock reads zero.
		int elapsedSeconds = (racing) ? 0 : (int) (elapsedMillis / 1000L);
		final int footerY = 65 - 12;
		// The HUD is redrawn on odd ticks only.
		if ((tick & 1) != 0) {
			g.setClip(0, footerY, 96, 12);
			g.setColor( 0x777755 );
			g.fillRect( 0, footerY, 96, 12);
			g.drawImage(hudImage, 0, footerY, Graphics.TOP | Graphics.LEFT);
			int timerSeconds;
			// Seconds left under a time rule, lap time in races, or total time in challenges
			// capped at 599.
			if((ruleFlags & (1 << 0)) != 0 )
				timerSeconds = timeLimit - elapsedSeconds;
			else
				if(raceMode != 0 )
					timerSeconds = (int)(lapMillis / 1000L);
				else{
					timerSeconds = (int)(elapsedMillis / 1000L);
					if(timerSeconds > 599)
						timerSeconds = 599;
				}
			if((racing && (timerSeconds < 4))){

				timerSeconds = 0;
			}
			// Minutes, tens and units: 125 s gives 2, 0 and 5.
			int minutes = timerSeconds / 60;
			int remainingMinutes = timerSeconds - (minutes * 60);
			int tensDigit = remainingMinutes / 10;
			drawDigitCell(g, 29, footerY + 3, minutes);
			drawDigitCell(g, 29 + 7, footerY + 3, tensDigit);
			drawDigitCell(g, 29 + 12, footerY + 3, remainingMinutes - tensDigit * 10);
			// Three digits from scaledSqrt: 82 gives 0, 8 and 2.
			int speedValue = scaledSqrt(vehicles[activeIndex].speedSq);
			int speedHundreds = speedValue / 100;
			drawDigitCell(g, 51, footerY + 3, speedHundreds);
			int speedTens = (speedValue - speedHundreds * 100) / 10;
			drawDigitCell(g, 56, footerY + 3, speedTens);
			drawDigitCell(g, 61, footerY + 3, speedValue - speedHundreds * 100 - speedTens * 10);
			// For 2–98 laps shows current and total with cell 10 between; lap 0 shows as 1 and
			// values past the end as the total.
			if ((raceLaps > 1) && (raceLaps < 99)) {
				g.setClip(0, footerY, 96, 12);
				g.drawImage(stripImage, 71, footerY, Graphics.TOP | Graphics.LEFT);
				byte lapDigit;
				if ((lapDigit = vehicles[activeIndex].lap) == 0)
					lapDigit = 1;
				if (lapDigit > raceLaps)
					lapDigit = raceLaps;
				int i = 71 + 6;
				int j = footerY + 3;
				drawDigitCell(g, i, j, lapDigit);
				i += 4;
				drawDigitCell(g, i, j, 10);
				i += 3;
				drawDigitCell(g, i, j, raceLaps);
			}
			// One counter fits at the left: hits, else touches, else rank when several cars race;
			// each takes a single digit cell.
			if ((ruleFlags & ((1 << 5) | (1 << 1))) != 0) {
				g.setClip(0, footerY, 96, 12);
				g.drawImage(pauseImage, 0, footerY, Graphics.TOP | Graphics.LEFT);
				drawDigitCell(g, 15, footerY + 3, hitsLeft);
				return;
			}
			if ((ruleFlags & (1 << 4)) != 0) {
				g.setClip(0, footerY, 96, 12);
				g.drawImage(pauseImage, 0, footerY, Graphics.TOP | Graphics.LEFT);
				drawDigitCell(g, 15, footerY + 3, touchesLeft);
				return;
			}
			if (carTotal > 1) {
				g.setClip(0, footerY, 96, 12);
				g.drawImage(pauseImage, 0, footerY, Graphics.TOP | Graphics.LEFT);
				drawDigitCell(g, 15, footerY + 3, vehicles[activeIndex].rank);
				drawDigitCell(g, 7, footerY + 3, 10 + 1);
			}
		}
	}

	/**
	 * Draws c in black over a white outline made of four one-pixel offset copies.
	 */
	public void drawCountdownDigit(Graphics g, char c, int x, int y) {
		for (int a = 0; a < 2; a++) {
			if (a == 0) {
				g.setColor(0xFFFFFF);
				g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.HCENTER);
				g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.HCENTER);
				g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.HCENTER);
				g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0);
				g.drawChar(c, x, y, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Marks one cell of a 3 × 4 grid over the flag image and draws its symbol: 1–9 fill the rows
	 * in order, 10 is '0' bottom middle, 11 '*' bottom left, 12 '#' bottom right; other values
	 * draw only the flag.
	 */
	public void drawPosition(Graphics g, int place) {
		int left = 77;
		int top = 26;
		int charX = 83;
		int charY = 15;
		g.drawImage(flagImage, 76, 25, Graphics.TOP | Graphics.LEFT);
		Font font = g.getFont();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		switch (place) {
		case 1: {
			g.setColor(0xffff00);
			g.fillRect(left, top, 3, 2);
			drawCountdownDigit(g, '1', charX, charY);
			break;
		}
		case 2: {
			g.setColor(0xffff00);
			g.fillRect(left + 4, top, 3, 2);
			drawCountdownDigit(g, '2', charX, charY);
			break;
		}
		case 3: {
			g.setColor(0xffff00);
			g.fillRect(left + 8, top, 3, 2);
			drawCountdownDigit(g, '3', charX, charY);
			break;
		}

		case 4: {
			g.setColor(0xffff00);
			g.fillRect(left, top + 3, 3, 2);
			drawCountdownDigit(g, '4', charX, charY);
			break;
		}
		case 5: {
			g.setColor(0xffff00);
			g.fillRect(left + 4, top + 3, 3, 2);
			drawCountdownDigit(g, '5', charX, charY);
			break;
		}
		case 6: {
			g.setColor(0xffff00);
			g.fillRect(left + 8, top + 3, 3, 2);
			drawCountdownDigit(g, '6', charX, charY);
			break;
		}

		case 7: {
			g.setColor(0xffff00);
			g.fillRect(left, top + 6, 3, 2);
			drawCountdownDigit(g, '7', charX, charY);
			break;
		}
		case 8: {
			g.setColor(0xffff00);
			g.fillRect(left + 4, top + 6, 3, 2);
			drawCountdownDigit(g, '8', charX, charY);
			break;
		}
		case 9: {
			g.setColor(0xffff00);
			g.fillRect(left + 8, top + 6, 3, 2);
			drawCountdownDigit(g, '9', charX, charY);
			break;
		}

		case 10: {
			g.setColor(0xffff00);
			g.fillRect(left + 4, top + 9, 3, 2);
			drawCountdownDigit(g, '0', charX, charY);
			break;
		}
		case 11: {
			g.setColor(0xffff00);
			g.fillRect(left, top + 9, 3, 2);
			drawCountdownDigit(g, '*', charX, charY);
			break;
		}
		case 12: {
			g.setColor(0xffff00);
			g.fillRect(left + 8, top + 9, 3, 2);
			drawCountdownDigit(g, '#', charX, charY);
			break;
		}
		}
		g.setFont(font);
	}

	/**
	 * Digit keys and game actions both set keyStates, so a key that maps to an action sets the
	 * same flag twice. Digits also feed cheatState.
	 */
	protected void keyPressed(int keyCode) {
		if ((pendingLoad) || (loading)) {
			return;
		}
		switch (keyCode) {
		// Key code -7 requests leaving with inRace set, so run() goes to the main menu.
		case -7:
			midlet.inRace = true;
			pendingExit = true;
			break;
		case Canvas.KEY_POUND:
		case Canvas.KEY_STAR:
			if (player.controlsB)
				keyStates[5] = 1;
			break;
		case Canvas.KEY_NUM0:
			if (cheatState == 6)
				player.controlsB = !player.controlsB;
			cheatState = 0;
			break;
		// cheatState advances on 1, 3, 9, 7, 3, 7 in turn and any other handled digit resets it.
		// At 6, '0' toggles the control scheme, '2' wins at once and '8' sets failing values and
		// ends the race.
		case '1':
			if (cheatState == 0) {
				cheatState++;
			} else {
				cheatState = 0;
			}
			break;
		case '2':
			if (cheatState == 6) {
				player.rank = 1;
				skipNextHide = true;
				midlet.onRaceFinished();
			}
			cheatState = 0;
			keyStates[0] = 1;
			break;
		case '3':
			if ((cheatState == 1) || (cheatState == 4)) {
				cheatState++;
			} else {
				cheatState = 0;
			}
			break;
		case '4':
			cheatState = 0;
			keyStates[2] = 1;
			break;
		case '5':
			cheatState = 0;
			if (player.controlsB)
				keyStates[4] = 1;
			else
				keyStates[1] = 1;
			break;
		case '6':
			cheatState = 0;
			keyStates[3] = 1;
			break;
		case '7':
			if ((cheatState == 3) || (cheatState == 5)) {
				cheatState++;
			} else {
				cheatState = 0;
			}
			break;
		case '8':
			if (cheatState == 6){
				// Pushes the clock past the limit and sets every counter to a failing value before
				// ending.
				elapsedMillis = elapsedMillis + 120L + (timeLimit + 1) * 1000;
				hitsLeft = 0;
				player.speedSq = minSpeedSq - 1;
				player.rank = 4;
				touchesLeft = 1;
				skipNextHide = true;
				midlet.onRaceFinished();
			}
			cheatState = 0;
			keyStates[1] = 1;
			break;
		case '9':
			if (cheatState == 2) {
				cheatState++;
			} else {
				cheatState = 0;
			}
			break;
		default:
			break;
		}

		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			keyStates[0] = 1;
			break;
		case Canvas.LEFT:
			keyStates[2] = 1;
			break;
		case Canvas.RIGHT:
			keyStates[3] = 1;
			break;
		case Canvas.DOWN:
			keyStates[1] = 1;
			break;
		default:
			break;
		}
	}

	protected void keyRepeated(int keyCode) {
	}

	/**
	 * Released keys go to 2, which handleInput turns into stop calls.
	 */
	protected void keyReleased(int keyCode) {
		if ((pendingLoad) || (loading)) {
			return;
		}
		switch (keyCode) {
		default:
			break;
		case Canvas.KEY_POUND:
		case Canvas.KEY_STAR:
			keyStates[5] = 2;
			break;
		case '2':
			keyStates[0] = 2;
			break;
		case '4':
			keyStates[2] = 2;
			break;
		case '5':
			if (player.controlsB)
				keyStates[4] = 2;
			else
				keyStates[1] = 2;
			break;
		case '6':
			keyStates[3] = 2;
			break;
		case '8':
			keyStates[1] = 2;
			break;
		}

		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			keyStates[0] = 2;
			break;
		case Canvas.LEFT:
			keyStates[2] = 2;
			break;
		case Canvas.RIGHT:
			keyStates[3] = 2;
			break;
		case Canvas.DOWN:
			keyStates[1] = 2;
			break;
		default:
			break;
		}
	}
	/**
	 * Runs each tick after the start phase. In the second scheme direction keys steer toward
	 * sectors 0, 4, 8 and 12, star or pound drifts and '5' brakes; otherwise left and right turn,
	 * up brakes and down drifts. A released state keeps calling its stop method every tick until
	 * pressed again.
	 */
	public void handleInput() {
		if (keyStates[1] == 1) {
			if (player.controlsB)
				player.steerToward(8);
			else
				player.startDrifting();
		}
		if (keyStates[2] == 1) {
			if (player.controlsB)
				player.steerToward(12);
			else
				player.steerLeft(false, false);
		}
		if (keyStates[3] == 1) {
			if (player.controlsB)
				player.steerToward(4);
			else
				player.steerRight(false, false);
		}
		if (keyStates[0] == 1) {
			if (player.controlsB)
				player.steerToward(0);
			else
				player.startBraking();
		}

		if (player.controlsB) {
			if (keyStates[5] == 1)
				player.startDrifting();
			else if (keyStates[5] == 2)
				player.stopDrifting();
			if (keyStates[4] == 1)
				player.startBraking();
			else if (keyStates[4] == 2)
				player.stopBraking();
		} else {
			if (keyStates[0] == 2)
				player.stopBraking();
			if (keyStates[1] == 2) {
				player.stopDrifting();
			}
		}
	}


	/**
	 * Reads a count, then three-byte entries of scheme mask, waypoint index and flags; bit 1
	 * applies to the first scheme and bit 2 to the alternative. Must run after loadLevel has sized
	 * Car.waypointX.
	 */
	public void loadLevelData() {
		ResourceReader reader = new ResourceReader("/res/h");
		int b = 0;
		byte level = midlet.useAltControls ? (byte)2 : (byte)1;
		tileFlags = new byte[Car.waypointX.length];
		byte[] data = reader.readEntry();
		byte count = data[b++];
		for (int a = 0; a < count; a++) {
			if ((data[b++] & level) != 0) {
				tileFlags[data[b]] = data[b + 1];
			}
			b += 2;
		}
		reader.release();
	}

	/**
	 * Drops level references, the static waypoint arrays included, so the collector can reclaim
	 * them before the next load.
	 */
	public void freeResources() {
		tileImages = null;
		tileMasks = null;
		flagImage = null;
		hudImage = null;
		digitImage = null;
		player = null;
		leader = null;
		vehicles = null;
		Car.waypointX = null;
		Car.waypointY = null;

		System.gc();
	}
	/**
	 * Counts a load step and repaints the progress screen at once.
	 */
	public void progressStep()
	{
		loadProgress++;
		repaint();
		serviceRepaints();
	}
	/**
	 * Builds a level: tile and frame tables from /res/g, map images from /res/i, sprite images
	 * recoloured with palettes from /res/p, collision masks, then the map, cars and waypoints from
	 * /res/t plus level. Ends with carTotal equal to the cars placed, after 18 progressStep calls.
	 */
	public void loadLevel(int level) {
		freeResources();
		track = new ScrollingTileMap();
		progressStep();
		levelIndex = (byte)level;
		ResourceReader reader = new ResourceReader("/res/g");
		reader.readEntry();
		progressStep();
		// Header: tile count, map image count, sprite frame count, sprite image count, frame
		// offset.
		int tileCount = reader.unsignedByteAt(0);
		int imageCount = reader.unsignedByteAt(1);
		int blockCount = reader.unsignedByteAt(2);
		int tileimgCount = reader.unsignedByteAt(3);
		frameOffset = (byte)reader.unsignedByteAt(4);
		track.tileSpare = tileCount;
		track.tileKinds = new byte[tileCount];
		track.tileCollision = new byte[tileCount];
		track.collisionMasks = new boolean[2][12][12];
		track.tileTransform = new byte[tileCount];
		track.tileImageIndex = new short[tileCount];
		track.tileImages = new Image[imageCount];
		tileImages = new Image[tileimgCount + 4];
		tileMaskIndex = new byte[blockCount];
		tileRotation = new byte[blockCount];
		tileMasks = new boolean[4][][];
		tileImageIndex = new byte[blockCount];
		byte[] tileCollisionIndex = new byte[blockCount];
		int a;
		int b = 5;
		for (a = 0; a < tileCount; a++) {
			track.tileKinds[a] = 1;
			// Low two bits are the tile's transform, the next two its collision type.
			int byt = reader.unsignedByteAt(a + b);
			track.tileTransform[a] = (byte) (byt & 3);
			track.tileCollision[a] = (byte) ((byt >> 2) & 3);
		}
		b += a;
		// Same packing per sprite frame: rotation and collision type.
		for (a = b; a < b + blockCount; a++) {
			int byt = reader.unsignedByteAt(a);
			tileRotation[a - b] = (byte) (byt & 3);
			tileCollisionIndex[a - b] = (byte) ((byt >> 2) & 3);
		}
		b = a;
		for (; a < b + tileCount; a++) {
			track.tileImageIndex[a - b] = (short) reader.unsignedByteAt(a);
		}
		b = a;
		for (; a < b + blockCount; a++) {
			tileImageIndex[a - b] = (byte) reader.unsignedByteAt(a);
		}
		// read position of the collision mask data that follows
		int pos = a;
		progressStep();
		loadImages();
		ResourceReader iRead = new ResourceReader("/res/i");
		for (a = 0; a < imageCount; a++) {
			byte[] timg = iRead.readEntry();
			track.tileImages[a] = Image.createImage(timg, 0, timg.length);
		}
		progressStep();
		// Opponent palette: 4 by default, another per track in challenge index 4.
		int startImageIndex = 4;
		ResourceReader pRead;
		byte carType = midlet.carType;
		if ((midlet.raceMode == 0) && (midlet.challengeIndex == 4)) {
			switch (midlet.trackIndex) {
			case 0: {
				startImageIndex = 2;
				break;
			}
			case 1: {
				startImageIndex = 1;
				break;
			}
			case 2: {
				startImageIndex = 3;
				break;
			}
			case 3: {
				startImageIndex = 7;
				break;
			}
			case 4: {
				startImageIndex = 5;
				break;
			}
			}
		}
		pRead = new ResourceReader("/res/p");
		byte[] palette = pRead.readEntry();
		// Each sprite image is decoded twice, with the opponent palette into slot a and the
		// player's palette into slot a + 4.
		for (a = 0; a < tileimgCount; a++) {
			byte[] timg = iRead.readEntry();
			tileImages[a] = decodeImage(palette, timg, startImageIndex);
			tileImages[a + 4] = decodeImage(palette, timg, carType);
		}
		progressStep();
		pRead.release();
		progressStep();
		iRead.release();
		// Tile masks are built here instead of read: for each diagonal direction, a 12 × 12 band
		// of the diagonal and its neighbouring cells.
		for (a = 11; a >= 0; a--) {
			track.collisionMasks[0][a][a] = true;
			track.collisionMasks[1][12 - a - 1][a] = true;
			if (a > 0) {
				track.collisionMasks[0][a - 1][a] = true;
				track.collisionMasks[0][a][a - 1] = true;
				track.collisionMasks[1][12 - a][a] = true;
				track.collisionMasks[1][12 - a - 1][a - 1] = true;
			}
		}
		// The stored masks of diagonal tiles, 24 bytes each, are skipped to reach the sprite
		// masks.
		for (a = 0; a < tileCount; a++) {
			if ((track.tileCollision[a] == 1) && (track.tileTransform[a] == 0)) {
				for (int c = 0; c < 24; c++) {
					reader.unsignedByteAt(pos++);
				}
			}
		}
		progressStep();
		byte variant = 0;
		try {
			for (a = 0; a < blockCount; a++) {
				if ((tileCollisionIndex[a] == 1) && (tileRotation[a] == 0)) {
					int ww = tileImages[tileImageIndex[a]].getWidth();
					int hh = tileImages[tileImageIndex[a]].getHeight();
					// Each mask row is read as ceil(ww/8) bytes plus left padding bytes: ww 12
					// gives 2 plus 1, ww 20 gives 3 plus 0, so rows lie three bytes apart. 18 rows
					// are read and unpackBits keeps the first hh.
					byte[] data = new byte[(8 * ((ww + 7) / 8)) * (12 + 6) / 8];
					int left = ((12 + 12 + 1) - 8 * ((ww + 7) / 8)) / 8;
					int idx = 0;
					for (int row = 0; row < 12 + 6; row++) {
						for (int column = 0; column < (8 * ((ww + 7) / 8)) / 8; column++) {
							data[idx++] = (byte) reader.unsignedByteAt(pos++);
						}
						for (int padding = 0; padding < left; padding++) {
							pos++;
						}
					}
					// tileMasks holds four entries; a fifth unrotated solid frame would throw, and
					// the catch below prints it and stops reading masks.
					tileMasks[variant] = unpackBits(data, ww, hh);
					tileMaskIndex[a] = variant;
					variant++;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		progressStep();
		reader.release();
		// Rotated frames share the mask of the unrotated frame with the same image, transformed at
		// test time; type 2 gets -1, so getMask returns null and masksOverlap treats the frame as
		// solid.
		for (a = 0; a < blockCount; a++) {
			if ((tileCollisionIndex[a] == 1) && (tileRotation[a] != 0)) {
				for (int c = 0; c < blockCount; c++) {
					if ((tileRotation[c] == 0)
							&& (tileImageIndex[c] == tileImageIndex[a])) {
						tileMaskIndex[a] = tileMaskIndex[c];
					}
				}
			}
			if (tileCollisionIndex[a] == 2) {
				tileMaskIndex[a] = -1;
			}
		}
		progressStep();
		reader = new ResourceReader("/res/t" + level);
		reader.readEntry();
		progressStep();
		// Level header: columns, rows, car count, object count in two bytes, pickup count,
		// waypoint count, lap count; the map starts at byte 10.
		int vehicleCount = reader.unsignedByteAt(2);
		int objectCount = reader.unsignedShortAt(3);
		int pickups = reader.unsignedByteAt(5);
		int waypoints = reader.unsignedByteAt(6);
		lapCount = (byte)reader.unsignedByteAt(7);
		vehicles = new Car[vehicleCount];
		track.mapCols = (short)reader.unsignedByteAt(0);
		track.mapRows = (short)reader.unsignedByteAt(1);
		track.worldWidth = track.mapCols * track.tileWidth;
		track.worldHeight = track.mapRows * track.tileHeight;
		track.tileMap = new byte[track.mapRows][track.mapCols];
		Car.waypointX = new int[waypoints];
		Car.waypointY = new int[waypoints];
		b = 10;
		boolean[] imageUsage = new boolean[imageCount];
		for (a = 0; a < track.mapRows; a++) {
			for (int c = 0; c < track.mapCols; c++) {
				int i = ((byte) reader.byteAt(b++)) & 255;
				imageUsage[track.tileImageIndex[i]] = true;
				track.tileMap[a][c] = (byte) i;
			}
			// Tiles 185 and 145–148 are kept loaded because moveVehicle can write them into the
			// map later.
			imageUsage[track.tileImageIndex[185]] = true;
			imageUsage[track.tileImageIndex[145]] = true;
			imageUsage[track.tileImageIndex[146]] = true;
			imageUsage[track.tileImageIndex[147]] = true;
			imageUsage[track.tileImageIndex[148]] = true;
		}
		int freedImages = 0;
		// Map images no tile uses are dropped to save memory.
		for (a = 0; a < imageCount; a++) {
			if (!imageUsage[a]) {
				track.tileImages[a] = null;
				freedImages++;
			}
		}
		progressStep();
		int offset = b;
		int placed = 0;
		leader = null;
		// Each entity is four bytes: x and y in six-pixel units, a frame byte and flags. Only
		// entries with flag bit 0 become cars, offset 9 pixels on each axis and stored in the slot
		// from bits 6–7; bit 1 marks a car inactive. The last active car becomes leader.
		while (b < offset + 4 * (vehicleCount + objectCount + pickups)) {
			int x = reader.unsignedByteAt(b++) * 6 << 16;
			int y = reader.unsignedByteAt(b++) * 6 << 16;
			byte trck = (byte) reader.unsignedByteAt(b++);
			int flag = reader.unsignedByteAt(b++);
			if ((flag & 1) != 0) {
				x += 9 << 16;
				y += 9 << 16;
				int slot = (flag >> 6) & 3;
				vehicles[slot] = new Car(x, y, trck - frameOffset,
						track.worldWidth, track.worldHeight, frameOffset, this);
				vehicles[slot].active = (flag & 2) == 0;
				vehicles[slot].slot = (byte)slot;
				vehicles[slot].collisionType = tileCollisionIndex[trck];
				if (vehicles[slot].active) {
					leader = vehicles[slot];
				}
				placed++;
			}
		}
		progressStep();
		offset = b;
		int waypoint = 0;
		// Waypoints are byte pairs in six-pixel units.
		while (b < offset + 2 * waypoints) {
			Car.waypointX[waypoint] = reader.unsignedByteAt(b++) * 6;
			Car.waypointY[waypoint++] = reader.unsignedByteAt(b++) * 6;
		}
		reader.release();
		carTotal = (byte)placed;
	}
	/**
	 * Loads, in file order from /res/st, the pause, HUD, strip and digit images and the three
	 * images used for skid marks and the drift overlay, with six progress steps.
	 */
	public void loadImages() {
		ResourceReader reader = new ResourceReader("/res/st");
		byte[] timg;
		timg = reader.readEntry();
		pauseImage = Image.createImage(timg, 0, timg.length);
		System.gc();
		progressStep();
		timg = reader.readEntry();
		hudImage = Image.createImage(timg, 0, timg.length);
		System.gc();
		progressStep();
		timg = reader.readEntry();
		stripImage = Image.createImage(timg, 0, timg.length);
		System.gc();
		progressStep();
		timg = reader.readEntry();
		digitImage = Image.createImage(timg, 0, timg.length);
		System.gc();
		progressStep();
		carImages = new Image[3];
		for (int a = 0; a < carImages.length; a++) {
			timg = reader.readEntry();
			carImages[a] = Image.createImage(timg, 0, timg.length);
			System.gc();
		}
		progressStep();
		progressStep();
		reader.closeStream();
	}
	public void releaseImages() {
		overlayImage = null;
		stripImage = null;
		hudImage = null;
		pauseImage = null;
		carImages = null;
	}

	/**
	 * Byte 1 of the palette file is the size of one entry and entries start at byte 2; entry num
	 * is spliced into the PNG before decoding, changing content in place.
	 */
	public static Image decodeImage(byte[] pal, byte[] content, int num) {
		byte[] buffer = extractPalette(content, pal, pal[1] * num + 2, pal[1]);
		return Image.createImage(buffer, 0, buffer.length);
	}
	// Overwrites the PLTE chunk of a PNG with the selected palette entry
	public static final byte[] extractPalette(final byte[] source,
			byte[] palette, final int no, final int length) {
		int chunkLength;
		// Walks PNG chunks after the 8-byte signature; each is a 4-byte length, 4-byte type, data
		// and 4-byte CRC, hence length + 12. The PLTE data and its CRC, chunkLength + 4 bytes, are
		// overwritten from the palette entry, so each entry must carry a matching CRC. Returns
		// null if no PLTE starts before offset 1860.
		for (int off = 8; off < 1860; off = off + chunkLength + 12) {
			chunkLength = readInt32(copyRange(source, off, 4));
			String type = new String(copyRange(source, off + 4, 4));
			if (type.equals("PLTE")) {
				return copyInto(source, copyRange(palette, no, length),
						off + 8, chunkLength + 4);
			}
		}
		return null;
	}
	public static boolean[][] unpackBits(final byte[] data, int width,
			int height) {
		// Bits run most significant first and each row is padded to a whole byte: width 12 takes 2
		// bytes per row. The result is indexed [x][y].
		boolean[][] bitmap = new boolean[width][height];
		int i, j, k, w = 0;
		for (j = 0; j < height; j++) {
			for (i = 0; i < width; i += 8) {
				for (k = 0; (k < 8) && (i + k < width); k++) {
					bitmap[i + k][j] = (data[w] & (1 << (7 - k))) != 0;
				}
				w++;
			}
		}
		return bitmap;
	}

	public static final byte[] copyRange(final byte[] array, int start,
			final int length) {
		byte[] copy = new byte[length];
		System.arraycopy(array, start, copy, 0, length);
		return copy;
	}

	public static final byte[] copyInto(final byte[] destination,
			final byte[] sub, final int start, final int length) {
		System.arraycopy(sub, 0, destination, start, length);
		return destination;
	}

	/**
	 * Big-endian unsigned: bytes 00 00 01 2C give 300. Only the first four bytes are used.
	 */
	public static final int readInt32(final byte[] bs) {
		int[] reusableIntArray = new int[bs.length];

		for (int i = 0; i < bs.length; i++) {
			if (bs[i] < 0) {
				reusableIntArray[i] = 256 + bs[i];
			} else {
				reusableIntArray[i] = bs[i];
			}
		}
		return (reusableIntArray[0] << 24) + (reusableIntArray[1] << 16)
				+ (reusableIntArray[2] << 8) + reusableIntArray[3];
	}

	/**
	 * -1 marks a frame without a mask; callers get null.
	 */
	public  boolean[][] getMask(int idx) {
		if (tileMaskIndex[idx] == -1)
			return null;
		return tileMasks[tileMaskIndex[idx]];
	}

	/**
	 * Edges are exclusive: a box ending at x = 10 and one starting at x = 10 do not overlap.
	 */
	public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2,
			int bx1, int by1, int bx2, int by2) {
		if (ax2 <= bx1) {
			return false;
		}
		if (ay2 <= by1) {
			return false;
		}
		if (ax1 >= bx2) {
			return false;
		}
		if (ay1 >= by2) {
			return false;
		}
		return true;
	}
}
