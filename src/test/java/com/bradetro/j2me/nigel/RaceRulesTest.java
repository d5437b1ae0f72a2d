/*
 * Checks the race rules on a real race that left has reached and then quit to the main menu, so
 * its fields can be set by hand. All but the last test write GameCanvas, Car or NigelMidlet
 * fields, call one rule method, and check values on both sides of each limit. The last test builds
 * ScrollingTileMap objects by hand to check collision masks, and that a scrolled, cached view
 * paints like one drawn fresh.
 */
package com.bradetro.j2me.nigel;

import static com.bradetro.j2me.nigel.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

import unnamed.Car;
import unnamed.GameCanvas;
import unnamed.MenuCanvas;
import unnamed.ScrollingTileMap;

/** The rules the races rest on, tried on a race that the right soft key has left (so its timer is stopped). */
public class RaceRulesTest {

  @AfterClass
  public static void end() {
    stop();
  }

  static GameCanvas left(int... menuPath) {
    start();
    path(menuPath);
    GameCanvas g = race();
    key(RIGHT_SOFT);
    // Once the idle main menu shows, the key has taken the game off the race, and fields can be
    // set by hand.
    menu(0);
    return g;
  }

  @Test
  public void checkGoalForEachRuleType() {
    GameCanvas g = left(1, 2, 0);
    Car p = g.player;
    g.ruleFlags = 1; // time limit
    g.timeLimit = 45;
    // The limit is strict: 44000 ms passes against 45 s, but 45000 ms fails.
    g.elapsedMillis = 44000;
    assertTrue(g.checkGoal());
    g.elapsedMillis = 45000;
    assertFalse(g.checkGoal());

    g.ruleFlags = 1 | 2; // wall touches within the time
    // With the wall rule, hitsLeft must stay above 0: 1 passes and 0 fails.
    g.hitsLeft = 1;
    g.elapsedMillis = 10000;
    assertTrue(g.checkGoal());
    g.hitsLeft = 0;
    assertFalse(g.checkGoal());

    g.ruleFlags = 4; // speed to keep
    g.minSpeedSq = 16 << 18;
    p.speedSq = g.minSpeedSq;
    assertTrue(g.checkGoal());
    p.speedSq--;
    assertFalse(g.checkGoal());

    g.ruleFlags = 8; // finishing place
    g.placeNeeded = 2;
    p.rank = 2;
    assertTrue(g.checkGoal());
    p.rank = 3;
    assertFalse(g.checkGoal());

    g.ruleFlags = 1 | 16; // touches of the rival, within the time
    // Rival touches and boxes must count down to 0, the reverse of the wall rule.
    g.touchesLeft = 0;
    assertTrue(g.checkGoal());
    g.touchesLeft = 1;
    assertFalse(g.checkGoal());

    g.ruleFlags = 1 | 32; // boxes, within the time
    g.hitsLeft = 0;
    assertTrue(g.checkGoal());
    g.hitsLeft = 2;
    assertFalse(g.checkGoal());

    g.ruleFlags = 0;
    assertFalse("no rule, no pass", g.checkGoal());
  }

  @Test
  public void lapsCountWhenTheCarCrossesTheStartLine() {
    GameCanvas g = left(1, 2, 0);
    Car p = g.player;
    int lineX = Car.waypointX[0] << 16;
    int lineY = Car.waypointY[0] << 16;
    p.lap = 0;
    p.passed = false;
    p.posX = lineX - (30 << 16);
    p.posY = lineY;
    assertFalse(p.checkCheckpoint());
    p.posX = lineX;
    p.posY = lineY + (40 << 16);
    assertFalse("the line is 64 px long", p.checkCheckpoint());
    p.posY = lineY;
    assertTrue(p.checkCheckpoint());
    assertFalse("once a pass", p.checkCheckpoint());
    assertEquals(1, p.lap);

    p.posX = Car.waypointX[1] << 16;
    p.posY = Car.waypointY[1] << 16;
    // Reaching waypoint 1 moves waypointIndex on and clears passed. With the index back at 0, the
    // line then counts again, for lap 2.
    p.updateTarget();
    assertEquals(1, p.waypointIndex);
    assertFalse(p.passed);
    p.waypointIndex = 0;
    p.posX = lineX;
    p.posY = lineY;
    assertTrue(p.checkCheckpoint());
    assertEquals(2, p.lap);
  }

  @Test
  public void rankAgainstOrdersByLapThenWaypointThenDistance() {
    GameCanvas g = left(1, 1, 0);
    Car a = g.vehicles[0];
    Car b = g.vehicles[1];
    a.rank = 1;
    b.rank = 2;
    a.lap = 1;
    b.lap = 2;
    // A higher lap wins whatever the ranks were, and the two ranks are swapped.
    a.rankAgainst(b);
    assertEquals(2, a.rank);
    assertEquals(1, b.rank);

    b.lap = 1;
    a.waypointIndex = 3;
    b.waypointIndex = 2;
    a.rankAgainst(b);
    assertEquals(1, a.rank);

    a.waypointIndex = 0; // still to cross the line: the end of the lap
    a.passed = false;
    b.waypointIndex = 5;
    // Called from b's side: a, with index 0 and passed false, is at the end of its lap and so
    // ranks ahead of b at waypoint 5.
    b.rankAgainst(a);
    assertEquals(1, a.rank);

    a.waypointIndex = b.waypointIndex = 2;
    a.nextWaypoint = b.nextWaypoint = 3;
    // Subtraction binds before <<, so a is 100 px and b is 50 px short of waypoint 3 on the same
    // row. b is nearer, so it takes rank 1.
    a.posX = Car.waypointX[3] - 100 << 16;
    b.posX = Car.waypointX[3] - 50 << 16;
    a.posY = b.posY = Car.waypointY[3] << 16;
    a.rankAgainst(b);
    assertEquals("nearer its next waypoint", 1, b.rank);
  }

  @Test
  public void wallsBounceCarsPushAndBoxesAndConesFall() {
    GameCanvas g = left(1, 2, 0); // The Mall
    Car p = g.player;
    p.posX = 127 << 16;
    // The car sits at (127, 15) px, heading up at 2 << 16. With penaltyTimer at 0, the touch is
    // expected to count.
    p.posY = 15 << 16; // its top edge in the wall above the road
    p.speedX = 0;
    p.speedY = -(2 << 16);
    p.stepX = 0;
    p.stepY = -(1 << 16);
    g.ruleFlags = 2;
    g.hitsLeft = 3;
    g.penaltyTimer = 0;
    assertTrue(g.hitsTrack(p));
    g.moveVehicle(p, false);
    assertFalse("the step is undone", g.hitsTrack(p));
    assertEquals("bounced", 8, p.cooldown);
    assertTrue(p.speedY > -(2 << 16) && p.speedX != 0);
    assertEquals("a wall touch counted", 2, g.hitsLeft);

    // Tiles are 12 px, so this is the centre of row 8, column 25: 306 px and 102 px.
    p.posX = 25 * 12 + 6 << 16;
    p.posY = 8 * 12 + 6 << 16;
    g.ruleFlags = 32;
    g.hitsLeft = 5;
    assertTrue(g.hitsTrack(p));
    // With the box rule, the hit tile becomes 185, hitsLeft drops from 5 to 4, and the car no
    // longer hits it.
    g.moveVehicle(p, false);
    assertEquals("smashed", 185, g.track.tileMap[8][25] & 255);
    assertEquals(4, g.hitsLeft);
    assertFalse(g.hitsTrack(p));

    g.track.tileMap[11][25] = (byte) 142;
    p.posY = 11 * 12 + 6 << 16;
    assertTrue(g.hitsTrack(p));
    g.moveVehicle(p, false);
    assertEquals("fallen over", 146, g.track.tileMap[11][25] & 255);

    Car o = g.vehicles[1];
    o.posX = p.posX;
    o.posY = p.posY;
    assertTrue(g.vehiclesOverlap(p, o));
    p.speedX = 4 << 16;
    o.speedX = 0;
    g.ruleFlags = 16;
    g.touchesLeft = 2;
    g.penaltyTimer = 0;
    // The two cars sit on the same spot, so they overlap. p's 4 << 16 leaves p at 0 and reaches o
    // as 3 << 16, and with the rival rule one touch is counted.
    g.swapVehicles(o, p);
    assertEquals(3 << 16, o.speedX);
    assertEquals(0, p.speedX);
    assertEquals("a touch counted", 1, g.touchesLeft);
    o.posY += 40 << 16;
    assertFalse(g.vehiclesOverlap(p, o));
  }

  @Test
  public void recordsAndTheirLabels() {
    GameCanvas g = left(1, 2, 0);
    // Each finish is compared with the records so far. First, 50000 ms and 200000 ms beat the
    // fresh 02:00 and 06:00. Next, 100000 beats 200000, but 60000 does not beat 50000, so the lap
    // line is dropped. Last, 40000 beats 50000 while 150000 loses to 100000, which leaves an empty
    // line in its place.
    g.bestLapMillis = 50000;
    g.elapsedMillis = 200000;
    midlet.onRaceFinished();
    MenuCanvas m = menu(15);
    assertArrayEquals(new String[] { "Your time: 03:20", "New race record!", "Best lap: 00:50", "New lap record!" }, m.items);

    g.bestLapMillis = 60000;
    g.elapsedMillis = 100000;
    midlet.onRaceFinished();
    assertArrayEquals(new String[] { "Your time: 01:40", "New race record!", "Best lap: 01:00" }, menu(15).items);

    g.bestLapMillis = 40000;
    g.elapsedMillis = 150000;
    midlet.onRaceFinished();
    assertArrayEquals(new String[] { "Your time: 02:30", "", "Best lap: 00:40", "New lap record!" }, menu(15).items);
    assertEquals(40000, midlet.bestLapTimes[0]);
    assertEquals(100000, midlet.bestRaceTimes[0]);
    assertEquals(1, midlet.lapRecordBits & midlet.raceRecordBits);
  }

  @Test
  public void challengesUnlockAfterThreeOfFourAndBossesHandOverCarsOnce() {
    GameCanvas g = left(1, 2, 0);
    midlet.trackIndex = 0;
    // Bit 0 is The Mall's challenge 1. Passing challenge 2 makes two of four, and passing
    // challenge 3 makes three, which opens track 2.
    midlet.passedBits = 0x100001;
    midlet.challengeIndex = 2;
    midlet.challengePassed = true;
    midlet.showChallengeResult();
    assertFalse("two of four", midlet.unlockedNext);

    midlet.challengeIndex = 3;
    midlet.showChallengeResult();
    assertTrue("three of four", midlet.unlockedNext);
    menu(13);
    key(LEFT_SOFT);
    assertEquals("Downtown unlocked!", lines(menu(14))[0]);
    assertEquals(2, midlet.maxTrack);

    midlet.challengeIndex = 4;
    // A failed challenge on a track whose next track is already open leads to menu type 9, with no
    // unlock.
    midlet.challengePassed = false;
    midlet.showChallengeResult();
    assertFalse("the next track is open already", midlet.unlockedNext);
    menu(13);
    key(LEFT_SOFT);
    menu(9);

    // The boss is made vehicles[0] with a chosen speed limit. On track 1, 19 << 18 hands over car
    // type 1 at 24 << 18. On track 0, the slower 15 << 18 leaves both values unchanged.
    g.leader = g.vehicles[0];
    g.leader.speedLimit = 19 << 18;
    midlet.trackIndex = 1;
    midlet.challengePassed = true;
    midlet.showChallengeResult();
    menu(13);
    key(LEFT_SOFT);
    menu(14);
    assertEquals(1, midlet.carType);
    assertEquals(24 << 18, midlet.carSpeedLimit);

    midlet.trackIndex = 0;
    g.leader.speedLimit = 15 << 18;
    midlet.showChallengeResult();
    menu(13);
    key(LEFT_SOFT);
    menu(14);
    assertEquals("a lesser car is not taken", 1, midlet.carType);
    assertEquals(24 << 18, midlet.carSpeedLimit);
  }

  /** A 24 x 24 map of flat tiles, each tile's colour its own. */
  static ScrollingTileMap map(boolean buffered, boolean bounded) {
    // Tiles are 12 px, so the world is 288 px square. Every tile is kind 2, and the map holds
    // r*8+c, up to 207, stored as bytes.
    ScrollingTileMap m = new ScrollingTileMap();
    m.buffered = buffered;
    m.boundedX = m.boundedY = bounded;
    m.mapRows = m.mapCols = 24;
    m.worldWidth = m.worldHeight = 24 * 12;
    m.tileMap = new byte[24][24];
    m.tileKinds = new byte[256];
    m.tileColors = new int[256];
    for (int i = 0; i < 256; i++) {
      m.tileKinds[i] = 2;
      m.tileColors[i] = i * 0x010305;
    }
    for (int r = 0; r < 24; r++) {
      for (int c = 0; c < 24; c++) {
        m.tileMap[r][c] = (byte) (r * 8 + c);
      }
    }
    return m;
  }

  static int[] painted(ScrollingTileMap m) {
    Image screen = Image.createImage(96, 53);
    m.paint(screen.getGraphics());
    int[] rgb = new int[96 * 53];
    screen.getRGB(rgb, 0, 96, 0, 0, 96, 53);
    return rgb;
  }

  @Test
  public void tileMapCollidesAndRedrawsWhatItShows() {
    start();
    ScrollingTileMap m = map(true, true);
    m.tileCollision = new byte[256];
    m.tileCollision[0] = 3;
    m.tileTransform = new byte[256];
    m.collisionMasks = new boolean[2][12][12];
    for (int a = 0; a < 12; a++) {
      m.collisionMasks[0][a][a] = true;
    }
    // Mask 0 is the diagonal of a 12 by 12 tile. The box from 0,0 covers it, but the small box at
    // x 8, y 0 holds no cell where x equals y.
    assertTrue("a masked tile, on its mask", m.overlapsTiles(0, 0, 11, 11, 0, null, true));
    assertFalse("off its mask", m.overlapsTiles(8, 0, 3, 3, 0, null, true));

    m = map(true, false); // a wrapping map
    // Moving the focus 108 px right on a wrapping, cached map must paint the same as a new map
    // focused there. That means the columns scrolled into view are redrawn.
    m.setFocus(100, 100);
    m.update();
    m.setFocus(100 + 9 * 12, 100); // as far as its cache is wide
    m.update();
    ScrollingTileMap fresh = map(true, false);
    fresh.setFocus(100 + 9 * 12, 100);
    fresh.update();
    assertArrayEquals(painted(fresh), painted(m));

    m = map(false, true); // drawn straight on the screen
    m.setFocus(100, 100);
    m.update();
    int[] first = painted(m);
    assertArrayEquals("a second screen is drawn too", first, painted(m));
  }
}
