/*
 * Checks the rules under the menus: resource packs read by ResourceReader, formatTime, the
 * skipping of locked tracks, a list with no items, and key sequences typed at the main menu. The
 * first two tests run without starting a game; the rest start one through Phone and wait on its
 * state.
 */
package com.bradetro.j2me.nigel;

import static com.bradetro.j2me.nigel.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

import unnamed.MenuCanvas;
import unnamed.ResourceReader;

/** The rules the menus rest on. */
public class MenuRulesTest {

  @AfterClass
  public static void end() {
    stop();
  }

  @Test
  public void packsReadEntriesInAnyOrder() {
    ResourceReader u = new ResourceReader("/res/u");
    // Entries are read out of order, 9 before 2. Each image is built from its bytes at once, with
    // u.buffer.length as the data length.
    Image last = Image.createImage(u.readEntryAt(9), 0, u.buffer.length);
    Image keys = Image.createImage(u.readEntryAt(2), 0, u.buffer.length);
    assertEquals(16, last.getWidth());
    assertEquals(80, keys.getWidth());
    u.release();

    ResourceReader c = new ResourceReader("/res/c");
    byte[] rules = c.readEntry();
    assertEquals(157, rules.length);
    assertEquals(7, c.unsignedByteAt(0));
    assertEquals(1, c.byteAt(5)); // The Mall's first challenge: a time limit
  }

  @Test
  public void formatTimeShowsMinutesAndSeconds() {
    // Seconds are cut down, not rounded. 999 ms shows 00:00, and 779999 ms, which is 12 min 59.999
    // s, shows 12:59.
    assertEquals("00:00", NigelMidlet.formatTime(999));
    assertEquals("01:05", NigelMidlet.formatTime(65000));
    assertEquals("12:59", NigelMidlet.formatTime(779999));
  }

  @Test
  public void lockedTracksAreGreyedAndSkipped() {
    start();
    path(1, 2);
    MenuCanvas m = menu(2);
    key(DOWN);
    key(UP);
    key(DOWN);
    assertEquals(0, m.selected);
    // With maxTrack 3, tracks 0 to 2 are open, so UP from 0 wraps to 2.
    midlet.maxTrack = 3;
    key(UP);
    waitFor(() -> m.selected == 2, "the last unlocked track");
  }

  @Test
  public void aListWithoutItemsPaintsAndScrolls() throws Exception {
    MenuCanvas m = start().menu;
    // paint is protected on a Canvas, so the test reaches it by reflection.
    Method paint = MenuCanvas.class.getDeclaredMethod("paint", Graphics.class);
    paint.setAccessible(true);
    m.setMenu(null, (byte) 14, "OK", null, "Note", (byte) 1);
    paint.invoke(m, Image.createImage(96, 65).getGraphics());
    m.keyPressed(DOWN);
    assertEquals(0, m.firstVisible);
  }

  @Test
  public void menuCheatKeys() {
    start();
    type("1397371");
    // Each time it is typed, this sequence sets one more passed bit, taking passedBits from
    // 0x100001 to 0x100003.
    waitFor(() -> midlet.passedBits == 0x100001, "the first challenge passed");
    type("1397371");
    waitFor(() -> midlet.passedBits == 0x100003, "the next challenge passed");
    type("1397373");
    waitFor(() -> midlet.maxTrack == 5, "all tracks");
    type("1397379");
    waitFor(() -> midlet.passedBits == 0x1FFFFF, "all challenges");
    type("1397370");
    waitFor(() -> midlet.passedBits == 0 && midlet.maxTrack == 1, "progress reset");
    type("1397376");
    waitFor(() -> midlet.maxTrack == 2, "one more track");
    // type waits for each key to be handled, so the assert right after it sees that the changed
    // sequence and the 6 armed nothing.
    type("1297376");
    type("6");
    assertEquals("a wrong sequence arms nothing", 2, midlet.maxTrack);
  }
}
