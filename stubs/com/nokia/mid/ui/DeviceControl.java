/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl: the
 * phone's lights and vibration are a device, so these calls do nothing here.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  public static void setLights(int num, int level) {
  }

  public static void startVibra(int freq, long duration) {
  }
}
