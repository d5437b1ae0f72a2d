package com.bradetro.j2me.nigel;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.MenuCanvas;

/**
 * Test helper: starts the game in MicroEmulator headless, presses keys
 * through the host's display and waits for the game's states.
 */
public final class Phone {

  /**
   * Host key codes: the arrows and soft keys are negative. A digit is passed as its own char, e.g.
   * '0' is 48, MIDP's KEY_NUM0.
   */
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT_SOFT = -6;
  public static final int RIGHT_SOFT = -7;

  public static NigelMidlet midlet;

  public interface Condition {
    boolean holds();
  }

  /** Starts the game anew (an in-memory record store unless "--rms file" is given) and waits for the main menu. */
  public static NigelMidlet start(String... rms) {
    stop();
    // These statics outlive the last game in this JVM, so they are set back before every start.
    NigelMidlet.soundOn = NigelMidlet.vibraOn = NigelMidlet.controlsA = true;
    GameCanvas.tutorial = false;
    String[] args = new String[rms.length + 2];
    // The cast below and the statics the tests read need the game loaded by the tests' own class
    // loader.
    args[0] = "--usesystemclassloader";
    System.arraycopy(rms, 0, args, 1, rms.length);
    // The class name goes last. For example, start("--rms", "file") gives the flag, "--rms",
    // "file", then the class name.
    args[args.length - 1] = NigelMidlet.class.getName();
    Headless.main(args);
    midlet = (NigelMidlet) MIDletBridge.getCurrentMIDlet();
    waitFor(new Condition() {
      public boolean holds() {
        return current() instanceof MenuCanvas && splashTicks() < 40;
      }
    }, "the second splash");
    key('0'); // skips the rest of the splash
    menu(0);
    return midlet;
  }

  /** Ends the running game's timers, so that nothing of it runs on. */
  public static void stop() {
    // The old game is not destroyed; only its timers are stopped, so it cannot change state while
    // the next game runs.
    if (midlet != null) {
      if (midlet.raceCanvas != null && midlet.raceCanvas.timer != null) {
        midlet.raceCanvas.timer.cancelTimer();
      }
      if (midlet.menu != null) {
        midlet.menu.ensureStopped();
      }
      midlet = null;
    }
  }

  /**
   * splashTicks is private, so it is read through reflection.
   */
  static int splashTicks() {
    try {
      Field f = MenuCanvas.class.getDeclaredField("splashTicks");
      f.setAccessible(true);
      return f.getInt(midlet.menu);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  static boolean idle(MenuCanvas m) {
    // A paused or fading menu has not settled; the helpers read menus only when they are idle.
    return !m.paused && !m.fading;
  }

  public static void waitFor(Condition c, String what) {
    waitFor(c, what, 30);
  }

  public static void waitFor(Condition c, String what, int seconds) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    // Polls every 50 ms. A timeout fails the test with an AssertionError.
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static void press(int code) {
    // Returns at once, without waiting for the game to handle the key.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
  }

  public static void release(int code) {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
  }

  /** Presses and releases the key, and waits until the game has handled both. */
  public static void key(int code) {
    press(code);
    release(code);
    final boolean[] done = { false };
    // This relies on the host running the serial call after the key events queued before it, so
    // done means both have been handled.
    Display.getDisplay(midlet).callSerially(new Runnable() {
      public void run() {
        done[0] = true;
      }
    });
    waitFor(new Condition() {
      public boolean holds() {
        return done[0];
      }
    }, "the key to be handled");
  }

  /** Types the keys, one after the other. */
  public static void type(String keys) {
    for (int i = 0; i < keys.length(); i++) {
      key(keys.charAt(i));
    }
  }

  /** Waits for an idle menu of the given type (NigelMidlet.commandAction's menuType). */
  public static MenuCanvas menu(final int type) {
    return menu(type, 30);
  }

  public static MenuCanvas menu(final int type, int seconds) {
    waitFor(new Condition() {
      public boolean holds() {
        Displayable d = current();
        return d instanceof MenuCanvas && ((MenuCanvas) d).menuType == type && idle((MenuCanvas) d);
      }
    }, "menu type " + type, seconds);
    return (MenuCanvas) current();
  }

  /** The lines of a list, or of a text screen. */
  public static String[] lines(MenuCanvas m) {
    return m.items != null ? m.items : m.texts;
  }

  /** Moves the selection of the current list down to the item and selects it with the left soft key. */
  public static void choose(final int index) {
    final MenuCanvas m = idleMenu();
    // Only down is pressed, until the selection equals index. Each press must move the selection
    // within 30 s.
    while (m.selected != index) {
      final int before = m.selected;
      key(DOWN);
      waitFor(new Condition() {
        public boolean holds() {
          return m.selected != before;
        }
      }, "the selection to move");
    }
    key(LEFT_SOFT);
  }

  static MenuCanvas idleMenu() {
    waitFor(new Condition() {
      public boolean holds() {
        return current() instanceof MenuCanvas && idle((MenuCanvas) current());
      }
    }, "a menu");
    return (MenuCanvas) current();
  }

  /** Follows a path of item indexes from the main menu, waiting for each menu on the way. */
  public static void path(int... indexes) {
    for (int i = 0; i < indexes.length; i++) {
      final MenuCanvas m = idleMenu();
      final byte type = m.menuType;
      choose(indexes[i]);
      waitFor(new Condition() {
        public boolean holds() {
          // A new screen may reuse the same canvas, so a changed menuType counts as well as a new
          // displayable.
          return current() != m || m.menuType != type;
        }
      }, "the next screen");
    }
  }

  /** Waits until a race is loaded and its countdown is over. */
  public static GameCanvas race() {
    waitFor(new Condition() {
      public boolean holds() {
        Displayable d = current();
        if (!(d instanceof GameCanvas)) {
          return false;
        }
        GameCanvas g = (GameCanvas) d;
        return !g.loading && !g.pendingLoad && !g.racing && g.player != null;
      }
    }, "the race to start");
    return (GameCanvas) current();
  }
}
