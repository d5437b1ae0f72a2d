/*
 * Plays whole races through Phone. Each test reaches a race by a menu path and waits with race for
 * the countdown to end. It then lets the game's AI drive by clearing manual, holds driving keys,
 * or types sequences, and checks the result menus and NigelMidlet's records. Waits for a result
 * menu allow up to 240 seconds, because the laps are actually driven.
 */
package com.bradetro.j2me.nigel;

import static com.bradetro.j2me.nigel.Phone.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.Test;

import unnamed.Car;
import unnamed.GameCanvas;
import unnamed.MenuCanvas;

/** The race jobs, played with the keys; where a whole race is driven, the game's own AI drives the player's car. */
public class RaceJobsTest {

  @AfterClass
  public static void end() {
    stop();
  }

  @Test
  public void soloRaceDrivesThreeLapsToTheResultAndTheRecords() {
    start();
    path(1, 2, 0);
    GameCanvas g = race();
    assertEquals(1, g.carTotal);
    g.player.manual = false;
    // Three driven laps leave the player's lap at 4. A fresh game's first race sets both records.
    MenuCanvas m = menu(15, 240);
    assertEquals(4, g.player.lap);
    assertTrue(m.items[0].startsWith("Your time: 0"));
    assertEquals("New race record!", m.items[1]);
    assertEquals("Best lap: " + NigelMidlet.formatTime(midlet.bestLapTimes[0]), m.items[2]);
    assertEquals("New lap record!", m.items[3]);
    key(LEFT_SOFT);
    menu(1);

    key(RIGHT_SOFT);
    path(3, 0);
    m = menu(10);
    assertEquals(NigelMidlet.formatTime(midlet.bestLapTimes[0]), m.items[1]);
    // 120000 ms is the fresh 02:00 lap record that the new lap beat. Bit 0 of lapRecordBits is
    // track 0.
    assertTrue(midlet.bestLapTimes[0] < 120000);
    assertEquals("the new lap record is drawn in red", 1, midlet.lapRecordBits & 1);
  }

  @Test
  public void groupRaceRanksThePlayerAmongThreeRivals() {
    start();
    GameCanvas.random = new Random(7);
    path(1, 1, 0);
    GameCanvas g = race();
    assertEquals(4, g.carTotal);
    assertSame(g.vehicles[3], g.player);
    g.player.manual = false;
    MenuCanvas m = menu(16, 240);
    for (int i = 0; i < 3; i++) {
      assertTrue("rival " + i + " drove the track", g.vehicles[i].lap >= 1);
    }
    int ranks = 0;
    for (int i = 0; i < 4; i++) {
      // Ranks 1 to 4 each set their own bit, so four distinct places give 0x1E. A shared rank
      // would leave one bit clear.
      ranks |= 1 << g.vehicles[i].rank;
    }
    assertEquals("four distinct places", 0x1E, ranks);
    assertEquals(g.player.rank, midlet.placing);
    assertEquals(NigelMidlet.placeLabels[g.player.rank - 1], m.items[0]);
  }

  @Test
  public void passingAThirdChallengeUnlocksTheNextTrack() {
    start();
    // Passing challenge 1, which is bit 0, makes three of four, so passedBits & 15 ends at 7.
    midlet.passedBits |= 6; // The Mall's challenges 2 and 3
    path(1, 0, 0, 0);
    menu(12);
    key(LEFT_SOFT);
    GameCanvas g = race();
    assertEquals(45, g.timeLimit);
    g.player.manual = false;
    MenuCanvas m = menu(13, 120);
    assertEquals("You Passed!", m.items[0]);
    key(LEFT_SOFT);
    m = menu(14);
    assertEquals("Downtown unlocked!", lines(m)[0]);
    assertEquals(2, midlet.maxTrack);
    assertEquals(7, midlet.passedBits & 15);
  }

  @Test
  public void beatingTheBossHandsOverHisCar() {
    start();
    path(1, 0, 0, 3);
    menu(12);
    key(LEFT_SOFT);
    GameCanvas g = race();
    assertEquals(2, g.carTotal);
    assertSame(g.vehicles[0], g.leader);
    assertEquals(15 << 18, g.leader.speedLimit);
    // This sequence ends the race as won, so the boss hands his car over.
    type("1397372");
    MenuCanvas m = menu(13);
    assertEquals("You Passed!", m.items[0]);
    key(LEFT_SOFT);
    m = menu(14);
    assertTrue(lines(m)[0].endsWith("Frankie has handed over his car!"));
    assertEquals(2, midlet.carType);
    assertEquals(20 << 18, midlet.carSpeedLimit);

    // Back from the track list, item 2 and track 0 start a solo race in the car that was handed
    // over.
    key(LEFT_SOFT);
    menu(2);
    key(RIGHT_SOFT);
    path(2, 0);
    g = race();
    assertEquals(20 << 18, g.player.speedLimit);
    assertEquals("the boss's green", 0x00B000, pixel(g, 4));
  }

  /**
   * Reads the top-left pixel of one tile image, with its alpha masked off.
   */
  static int pixel(GameCanvas g, int image) {
    int[] rgb = new int[1];
    g.tileImages[image].getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void drivingWithControlsAAndB() {
    start();
    path(1, 2, 0);
    final GameCanvas g = race();
    final Car p = g.player;
    assertFalse(p.controlsB);
    assertEquals(4, p.heading);
    // Each key is held with press until its effect shows. Under Controls A, 6 raises heading from
    // 4, while 2 and 8 show up as braking and drifting.
    press('6');
    waitFor(() -> p.heading > 4, "a turn right");
    release('6');
    press('2');
    waitFor(() -> p.braking, "the gas");
    release('2');
    waitFor(() -> !p.braking, "the gas let go");
    press('8');
    waitFor(() -> p.drifting, "the brake");
    release('8');

    key(RIGHT_SOFT);
    path(2);
    choose(2);
    choose(3);
    menu(0);
    path(1, 2, 0);
    final GameCanvas b = race();
    assertTrue("Controls B", b.player.controlsB);
    // Under Controls B, 2 points the car north, to heading 0, and 5 and * take the gas and the
    // brake.
    press('2');
    waitFor(() -> b.player.heading == 0, "a turn to the north");
    release('2');
    press('5');
    waitFor(() -> b.player.braking, "the gas");
    release('5');
    press('*');
    waitFor(() -> b.player.drifting, "the brake");
    release('*');
  }

  @Test
  public void leavingARaceAndContinuingIt() {
    start();
    path(1, 2, 0);
    final GameCanvas g = race();
    final Car p = g.player;
    waitFor(() -> g.elapsedMillis > 500, "the race to run");
    key(RIGHT_SOFT);
    MenuCanvas m = menu(0);
    assertTrue(midlet.inRace);
    assertEquals("Continue is enabled", 0, m.selected);
    // Continue must bring back the same canvas and car, and the clock must grow by more than half
    // a second past the time it was left at.
    final long left = g.elapsedMillis;
    key(LEFT_SOFT);
    assertSame(g, race());
    assertSame(p, g.player);
    waitFor(() -> g.elapsedMillis > left + 500, "the same race to go on");
  }

  @Test
  public void tutorialShowsFourHintsAndReturnsToGameHelp() {
    start();
    path(4, 0, 0);
    // LEFT_SOFT steps through the four Controls A hints and then returns to the game help list,
    // type 6. RIGHT_SOFT leaves the B hints after the first one.
    for (int i = 0; i < 4; i++) {
      MenuCanvas m = menu(17, 120);
      assertEquals(NigelMidlet.tutorialA[i][0], m.texts[0]);
      key(LEFT_SOFT);
    }
    menu(6, 120);

    path(1);
    MenuCanvas m = menu(17);
    assertEquals(NigelMidlet.tutorialB[0][0], m.texts[0]);
    key(RIGHT_SOFT);
    menu(6);
  }

  @Test
  public void inRaceCheatKeysWinLoseAndSwapControls() {
    start();
    path(1, 2, 0);
    GameCanvas g = race();
    // Typed during the race, this sequence swaps the player to Controls B at once. The next
    // sequence ends the race with a result, and the last one fails a challenge.
    type("1397370");
    assertTrue(g.player.controlsB);
    type("1397372");
    menu(15);
    key(LEFT_SOFT); // the result stays until OK
    menu(1);

    path(0, 0, 0);
    menu(12);
    key(LEFT_SOFT);
    race();
    type("1397378");
    assertEquals("You Failed!", menu(13).items[0]);
  }
}
