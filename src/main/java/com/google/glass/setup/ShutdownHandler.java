package com.google.glass.setup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.glass.util.Assert;
import com.google.glass.util.BatteryHelper;
import com.google.glass.util.SafeBroadcastReceiver;

/**
 * Shuts down the system after 15 mins of idle.
 */
public class ShutdownHandler {
  /**
   * 15 × 60,000 = 900,000 ms.
   */
  private static final long SHUTDOWN_DELAY_MS = 15 * DateUtils.MINUTE_IN_MILLIS;
  private static final String TAG = ShutdownHandler.class.getSimpleName();
  private static final String[] ACTIONS_BATTERY_CONNECTION = {
      Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED
  };

  private final AlarmManager alarm;
  private final Context context;
  private final BatteryHelper batteryHelper;

  /**
   * Mirrors whether the alarm is set, so cancel and schedule never repeat work.
   */
  private boolean isScheduled = false;
  private boolean enabled = false;
  private final PendingIntent shutDownIntent;
  /**
   * Starts true, so nothing is scheduled until the first markInactive.
   */
  private boolean isActive = true;

  private SafeBroadcastReceiver batteryStateReceiver = new SafeBroadcastReceiver() {
    @Override
    public void onReceiveInternal(Context ctx, Intent intent) {
      Log.d(TAG, "Intent received: " + intent.getAction());
      // Only while enabled, because the receiver is registered only then.
      if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
        // Cancel scheduled shutdown task.
        cancelShutDown();
      } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
        // Schedule shutdown task in case we aren't charging.
        scheduleShutDown();
      }
    }

    @Override
    protected String getTag() {
      return ShutdownHandler.TAG + "/batteryStateReceiver";
    }
  };

  public ShutdownHandler(Context context) {
    this.context = context;
    this.batteryHelper = new BatteryHelper(context);

    // Creates the alarm, that will be scheduled with predefined delay, when we
    // are safe to shutdown.
    Intent shutdownIntent = new Intent();
    shutdownIntent.setAction("com.google.glass.setup.action.REQUEST_SHUTDOWN");
    // The same PendingIntent, with request code 0, is used for both set and cancel, so a cancel
    // matches the alarm that was set.
    shutDownIntent =
        PendingIntent.getBroadcast(context, 0, shutdownIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }

  /**
   * Marks that the user action is still active.
   */
  public void markActive() {
    Log.d(TAG, "markActive");
    isActive = true;
    cancelShutDown();
  }

  /**
   * Marks that the user action is inactive.
   */
  public void markInactive() {
    Log.d(TAG, "markInactive");
    isActive = false;
    scheduleShutDown();
  }

  /**
   * Disables the shutdown of this system.
   */
  public void disable() {
    Log.d(TAG, "disable");
    Assert.assertUiThread();
    if (enabled) {
      batteryStateReceiver.unregister(context);
    }
    enabled = false;
    // Cancel scheduled shutdown, in case it is set.
    cancelShutDown();
  }

  /**
   * Enables shutdown for this handler.
   */
  public void enable() {
    Log.d(TAG, "enable");
    Assert.assertUiThread();
    if (!enabled) {
      batteryStateReceiver.register(context, ACTIONS_BATTERY_CONNECTION);
    }
    enabled = true;
  }

  /**
   * Cancels the planned system shutdown.
   */
  private void cancelShutDown() {
    // All state changes run on the UI thread, which is why the flags need no synchronization.
    Assert.assertUiThread();
    Log.d(TAG, "cancel shutdown.");
    if (!isScheduled) {
      Log.d(TAG, "not scheduled.");
      return;
    }
    isScheduled = false;
    alarm.cancel(shutDownIntent);
  }

  /**
   * Plans to shutdown the system after {@code SHUTDOWN_DELAY_MS}.
   */
  private void scheduleShutDown() {
    Assert.assertUiThread();
    Log.d(TAG, "try to schedule shutdown.");
    if (isPowered()) {
      Log.d(TAG, "Skip scheduling since on battery.");
      return;
    }
    if (!enabled) {
      Log.d(TAG, "Skip schedule since it is disabled.");
      return;
    }
    if (isActive) {
      Log.d(TAG, "Skip schedule since user's interaction is ongoing.");
      return;
    }
    if (isScheduled) {
      Log.d(TAG, "already scheduled.");
      return;
    }
    Log.d(TAG, "schedule shutdown in " + SHUTDOWN_DELAY_MS+ "ms.");
    isScheduled = true;
    // The alarm uses elapsed time and wakes the device, so sleep time counts toward the delay.
    alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + SHUTDOWN_DELAY_MS, shutDownIntent);
  }

  /**
   * Checks if the device is powered.
   *
   * @return {@code true} if the device is connected to a charger
   */
  protected boolean isPowered() {
    return batteryHelper.isPowered();
  }

  public boolean isScheduledForTesting() {
    Assert.assertIsTest();
    return isScheduled;
  }
}
