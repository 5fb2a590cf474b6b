package com.google.glass.setup;

/**
 * Continue to reboot after the minimum dialog visible time elapses.
 */
class RebootDelayRunnable implements Runnable {

  @Override
  public void run() {
    // The failure dialog stays visible for at least 2000 ms.
    long remainingMs = Math.max(SetupActivity.MIN_SETUP_ACCOUNT_FAILED_DIALOG_MS
        - (System.currentTimeMillis() - dialogStartTimeMs), 0);
    // If account deletion took 500 ms, the reboot is posted 1500 ms later. Past 2000 ms it is
    // posted at once.
    outer.activity.handler.postDelayed(new RebootRunnable(this), remainingMs);
  }

  final AccountSetupFailedRunnable outer;
  final long dialogStartTimeMs;

  RebootDelayRunnable(AccountSetupFailedRunnable outer, long dialogStartTimeMs) {
    this.outer = outer;
    this.dialogStartTimeMs = dialogStartTimeMs;
  }
}
