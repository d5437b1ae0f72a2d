/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, written from
 * this game's callers: hands out a DirectGraphics that draws on a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
