/*
 * Plays the game's menus end to end through Phone. Each test restarts the game headless, walks
 * item indexes with path and choose, and waits for a menu type with menu. It then checks
 * MenuCanvas fields or NigelMidlet's static settings. The last test writes a file record store and
 * reads it back from a second start.
 */
package com.bradetro.j2me.nigel;

import static com.bradetro.j2me.nigel.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

import unnamed.MenuCanvas;

/** The menu jobs, played with the keys on the game as MicroEmulator starts it. */
public class MenuJobsTest {

  /**
   * Runs once after all tests here. Each start already stops the game before it, so this hook only
   * has the last game to stop.
   */
  @AfterClass
  public static void end() {
    stop();
  }

  @Test
  public void startShowsTheMainMenuWithContinueSkipped() {
    start();
    MenuCanvas m = menu(0);
    assertArrayEquals(new String[] { "Continue", "Race", "Options", "Records", "Help", "Exit" }, m.items);
    // The greyed Continue is passed over, so Race at index 1 starts selected and UP from it wraps
    // round to Exit.
    assertEquals(1, m.selected);
    key(UP);
    waitFor(() -> m.selected != 1, "the selection to move");
    assertEquals("Continue is greyed while no race is paused", 5, m.selected);
  }

  @Test
  public void optionsDoneAppliesAndBackDiscards() {
    start();
    path(2);
    MenuCanvas m = menu(3);
    assertEquals("Back", m.rightLabel);
    // Each choose in the options list, type 3, toggles its item in place and turns the right label
    // to Cancel. Item 3 applies the toggles and returns to the main menu.
    choose(0);
    waitFor(() -> "Sounds Off".equals(m.items[0]), "Sounds Off");
    assertEquals("Cancel", m.rightLabel);
    choose(2);
    waitFor(() -> "Controls B".equals(m.items[2]), "Controls B");
    choose(3);
    menu(0);
    assertFalse(NigelMidlet.soundOn);
    assertFalse(NigelMidlet.controlsA);

    path(2);
    menu(3);
    choose(1);
    waitFor(() -> "Vibra Off".equals(m.items[1]), "Vibra Off");
    // Cancel leaves without applying, so vibra stays on while sound keeps the off that was applied
    // above.
    key(RIGHT_SOFT);
    menu(0);
    assertTrue("Cancel discards", NigelMidlet.vibraOn);
    assertFalse(NigelMidlet.soundOn);
  }

  @Test
  public void recordsShowATracksFastestLapAndRace() {
    start();
    path(3);
    menu(4);
    choose(0);
    MenuCanvas m = menu(10);
    // These are track 0's values in a fresh game: formatTime of 120000 ms gives 02:00 and of
    // 360000 ms gives 06:00.
    assertArrayEquals(new String[] { "Fastest lap:", "02:00", "Fastest race:", "06:00" }, m.items);
    key(RIGHT_SOFT);
    menu(4);
  }

  @Test
  public void controlsHelpShowsMethodAAndMethodB() {
    start();
    path(4, 1, 0);
    MenuCanvas m = menu(8);
    assertNull(m.texts);
    assertNull(m.leftLabel);
    key(RIGHT_SOFT);
    menu(7);
    path(1);
    menu(8);
    assertEquals("More..", m.leftLabel);
    assertEquals(0, m.subIndex);
    key(LEFT_SOFT);
    waitFor(() -> m.subIndex == 1, "the second page");
    assertTrue(m.texts[1].startsWith("Turn North: 2"));
  }

  @Test
  public void challengeBriefingsFillTheirLimitsFromTheRules() {
    start();
    path(1, 0, 0, 1);
    MenuCanvas m = menu(12);
    // Only the part from Hit on is compared. The 5 and the 1:20 in it were filled in when the
    // briefing was built.
    assertEquals("Hit 5 boxes before the clock counts to 1:20.", m.texts[0].substring(m.texts[0].indexOf("Hit")));
    assertEquals("Back", m.rightLabel);

    String[] expected = {
        "under 0:45 and", "under 0:35.", "dents into Sam\u2019s car before my watch reads 1:00.",
        "less than 0:45; touch 4 things", "touch him 6 times in a row \u2013 you only got 1:00.",
        "You got 0:45 to reach the line, but get 3 scratches", "touch him 4 times and you win. You got 1:00.",
        "longer than 0:40 and", "finish the lap in 0:40." };
    String all = "";
    // Setting the indexes directly briefs all twenty track and challenge pairs on the same canvas.
    // Any { left in a text fails at once, and each expected piece may come from any of the
    // gathered texts.
    for (int track = 0; track < 5; track++) {
      for (int challenge = 1; challenge <= 4; challenge++) {
        midlet.trackIndex = track;
        midlet.challengeIndex = challenge;
        midlet.showChallengeBriefing();
        assertFalse(m.texts[0], m.texts[0].contains("{"));
        all += m.texts[0] + "\n";
      }
    }
    for (int i = 0; i < expected.length; i++) {
      assertTrue(expected[i], all.contains(expected[i]));
    }
  }

  @Test
  public void exitSavesAndANewStartReadsItBack() {
    File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/NigelRMS.rs");
    store.delete();
    start("--rms", "file");
    path(2);
    menu(3);
    choose(1);
    choose(3);
    menu(0);
    type("1397376");
    waitFor(() -> midlet.maxTrack == 2, "one more track");
    final NigelMidlet first = midlet;
    // Only pressed, not sent through key, because key would wait on the display of a game that is
    // ending. The wait below watches the emulator's current MIDlet change instead.
    press(RIGHT_SOFT); // Exit
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != first, "the game to end");
    assertTrue(store.exists());

    // start sets all three static flags true before the game runs, so vibra off and maxTrack 2 can
    // only come from the saved store.
    start("--rms", "file");
    assertFalse(NigelMidlet.vibraOn);
    assertTrue(NigelMidlet.soundOn);
    assertEquals(2, midlet.maxTrack);
  }
}
