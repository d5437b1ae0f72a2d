/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, written from
 * this game's callers: a MIDP 2.0 Canvas in full-screen mode. It adds no
 * Commands, so the soft keys reach keyPressed as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws on addCommand; this stub does not.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
