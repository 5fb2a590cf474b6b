/*
 * Tests the application's idle-shutdown alarm during setup. The setup and user-action calls,
 * together with power broadcasts and the sticky battery state, decide whether a 15-minute alarm is
 * armed. When the alarm fires, the app asks for shutdown without confirmation and logs a user
 * event.
 */
package com.google.glass.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShutdownHandlerTest {
  private final SetupApplication app = (SetupApplication) RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms =
      shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

  /**
   * Sends the broadcast and then runs the main looper, so receivers have run before the next
   * assertion.
   */
  private void broadcast(String action) {
    app.sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void idleSetupOnBattery_shutsDownAfter15Minutes() {
    app.onSetupStart();
    app.onUserActionEnd();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // 15 * 60 * 1000 = 900000 ms after the current elapsed realtime.
    assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, alarm.getTriggerAtMs());

    // Connecting power cancels the alarm, and disconnecting it arms the alarm again.
    broadcast(Intent.ACTION_POWER_CONNECTED);
    assertNull(alarms.peekNextScheduledAlarm());
    broadcast(Intent.ACTION_POWER_DISCONNECTED);
    alarm = alarms.peekNextScheduledAlarm();

    alarms.fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    Intent shutdown = shadowOf(app).getNextStartedActivity();
    assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", shutdown.getAction());
    // EXTRA_KEY_CONFIRM must be present and false. The default of true makes a missing extra fail
    // here, and hasExtra checks for it directly.
    assertFalse(shutdown.getBooleanExtra(Intent.EXTRA_KEY_CONFIRM, true));
    assertTrue(shutdown.hasExtra(Intent.EXTRA_KEY_CONFIRM));
    assertEquals("SHUTDOWN_IN_SETUP", ShadowLog.getLogsForTag("UserEvent").get(0).msg);
  }

  @Test
  public void noShutdownWhileActivePoweredOrDisabled() {
    app.onSetupStart();
    // During a user action, losing power arms nothing.
    app.onUserActionStart();
    broadcast(Intent.ACTION_POWER_DISCONNECTED);
    assertNull(alarms.peekNextScheduledAlarm());

    app.onUserActionEnd();
    // After setup finishes, neither ending the action nor a later power loss arms the alarm.
    app.onSetupFinish();
    assertNull(alarms.peekNextScheduledAlarm());
    broadcast(Intent.ACTION_POWER_DISCONNECTED);
    assertNull(alarms.peekNextScheduledAlarm());

    app.onSetupStart();
    // A new setup starts while the sticky battery state says USB power, so ending the action still
    // arms nothing.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    app.onUserActionEnd();
    assertNull(alarms.peekNextScheduledAlarm());
  }
}
