/*
 * Stand-in for the Nokia UI API com.nokia.mid.ui.DirectGraphics, written from
 * this game's callers (only the members it calls), drawing for real on a
 * MIDP 2.0 Graphics. A manipulation is an anticlockwise angle (0, 90, 180 or
 * 270) or'd with FLIP_HORIZONTAL and FLIP_VERTICAL; the flips apply first.
 * Colours are 0xAARRGGBB and the alpha is honoured.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;

  /** Sprite transforms by clockwise quarter turns, unmirrored and mirrored. */
  private static final int[][] TRANSFORMS = {
      { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
      { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

  private Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    int mirror = 0;
    int quarters = (4 - (manipulation & 0x1FF) / 90) % 4;

    if ((manipulation & FLIP_HORIZONTAL) != 0) {
      mirror ^= 1;
    }
    if ((manipulation & FLIP_VERTICAL) != 0) {
      // a vertical flip is a mirror turned half way round
      mirror ^= 1;
      quarters += 2;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirror][quarters % 4], x, y, anchor);
  }

  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
    fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argb);
  }

  public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    int bottom = Integer.MIN_VALUE;

    for (int i = 0; i < n; i++) {
      left = Math.min(left, xs[xOffset + i]);
      right = Math.max(right, xs[xOffset + i]);
      top = Math.min(top, ys[yOffset + i]);
      bottom = Math.max(bottom, ys[yOffset + i]);
    }
    // only the pixels inside the clip: the host's drawRGB does not clip
    left = Math.max(left, g.getClipX());
    top = Math.max(top, g.getClipY());
    int w = Math.min(right, g.getClipX() + g.getClipWidth()) - left;
    int h = Math.min(bottom, g.getClipY() + g.getClipHeight()) - top;
    if (w <= 0 || h <= 0) {
      return;
    }
    int[] rgb = new int[w * h];

    // even-odd rule, tested at each pixel's centre
    for (int py = 0; py < h; py++) {
      for (int px = 0; px < w; px++) {
        double cx = left + px + 0.5;
        double cy = top + py + 0.5;
        boolean inside = false;

        for (int i = 0, j = n - 1; i < n; j = i++) {
          int xi = xs[xOffset + i];
          int yi = ys[yOffset + i];
          int xj = xs[xOffset + j];
          int yj = ys[yOffset + j];

          if ((yi > cy) != (yj > cy) && cx < xi + (cy - yi) * (xj - xi) / (yj - yi)) {
            inside = !inside;
          }
        }
        if (inside) {
          rgb[py * w + px] = argb;
        }
      }
    }
    g.drawRGB(rgb, 0, w, left, top, w, h, true);
  }
}
