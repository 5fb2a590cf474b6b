package com.google.glass.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery's state from the sticky battery broadcast.
 */
public class BatteryHelper {
  private final Context context;

  public BatteryHelper(Context context) {
    this.context = context;
  }

  /**
   * @return {@code true} if a charger is connected
   */
  public boolean isPowered() {
    Intent battery = context.registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
  }
}
