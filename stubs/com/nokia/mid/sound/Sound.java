/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound: the phone's
 * speaker is a device, so a sound here plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

  public static final int FORMAT_TONE = 1;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
  }

  public void setGain(int gain) {
  }

  public void play(int loop) {
  }

  public void stop() {
  }
}
