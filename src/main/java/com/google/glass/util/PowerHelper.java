package com.google.glass.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Calls the power manager's hidden methods.
 */
public class PowerHelper {
  private final PowerManager powerManager;

  public PowerHelper(Context context) {
    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
  }

  /**
   * Turns the screen off and puts the device to sleep.
   */
  public void goToSleep() {
    HiddenApiHelper.invoke(powerManager, "goToSleep", SystemClock.uptimeMillis());
  }
}
