/*
 * Reboots the device through the system PowerManager, reaching SetupActivity through both
 * enclosing runnables.
 */
package com.google.glass.setup;

import android.content.Context;
import android.os.PowerManager;

/**
 * Reboot the device.
 */
class RebootRunnable implements Runnable {
  @Override
  public void run() {
    PowerManager powerManager = (PowerManager) outer.outer.activity
        .getSystemService(Context.POWER_SERVICE);

    powerManager.reboot("handleSetupAccountError");
  }

  final RebootDelayRunnable outer;

  RebootRunnable(RebootDelayRunnable outer) {
    this.outer = outer;
  }
}
