/*
 * Drives SetupActivity end to end under Robolectric against a local setup server whose URL is
 * written into the global settings before each test. Tests feed a scanned code through scan, fake
 * a WiFi join with Wifi.join, and move the clock or the main looper. They then check dialog
 * labels, accounts, logged user events, started services and activities, reboot reasons and
 * ACTION_SETUP_COMPLETE broadcasts. Background work is awaited with MainLooper.idleUntil, and
 * tests that start a sign-in wait for the complete broadcast so its work does not run into the
 * next test.
 */
package com.google.glass.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.glass.net.ServerConstants;
import com.google.glass.stubs.SetupServer;
import com.google.glass.testing.Input;
import com.google.glass.testing.MainLooper;
import com.google.glass.testing.Wifi;
import com.google.glass.util.SetupHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
  /**
   * Username placed in each scanned code, and also the account name the tests expect to see added.
   */
  private static final String ACCOUNT = "sam.rivera@example.com";
  /**
   * Fixed wall-clock value that tests set to stand for a clock that has been set; the first scan
   * test shows that no account is added until this time is set and announced.
   */
  private static final long CLOCK_MS = 1_800_000_000_000L;

  private final Application app = RuntimeEnvironment.getApplication();
  private final AccountManager accounts = AccountManager.get(app);
  private SetupServer server;

  @Before
  public void startServer() throws Exception {
    // The server records this ANDROID_ID as the device id, which serverSuccess checks exactly.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e7a1b2c");
    // Each test gets a fresh server, and its base URL goes into the global setting named by
    // ServerConstants so the app's requests reach it.
    server = SetupServer.start();
    Settings.Global.putString(app.getContentResolver(), ServerConstants.SERVER_URL_SETTING,
        server.baseUrl());
  }

  @After
  public void stopServer() {
    // Runs after every test, including the one that has already stopped the server itself.
    server.stop();
  }

  /**
   * Builds the bundle through the real parser for network Home with WPA. A null password leaves
   * the password key out entirely, which the failure test uses to make sign-in fail.
   */
  private static Bundle code(String username, String password) {
    return SetupHelper.parseBarcodeValue("ssid=Home&encryption=WPA&psk=secret&username="
        + username + (password == null ? "" : "&password=" + password));
  }

  /** Taps the setup screen and returns the code as the scanner would. */
  private static void scan(SetupActivity activity, Bundle code) {
    // The tap must start BarcodeScanActivity. Its result is then handed back as RESULT_OK with the
    // code's extras, as if the scanner had read them.
    Input.tap(activity);
    Intent scanIntent = shadowOf(activity).getNextStartedActivity();
    assertEquals(BarcodeScanActivity.class.getName(), scanIntent.getComponent().getClassName());
    shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtras(code));
  }

  /** Sets the device's clock, as a network time update does. */
  private static SetupActivity launchWithClockSet() {
    // With the clock already set before launch, these tests sign in without sending
    // ACTION_TIME_CHANGED.
    SystemClock.setCurrentTimeMillis(CLOCK_MS);
    return Robolectric.buildActivity(SetupActivity.class).setup().get();
  }

  /**
   * Reads a text view from the most recently shown dialog; it throws if no dialog has been shown
   * or the view is missing.
   */
  private static String label(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  @Test
  public void launch_showsSetupAtFullVolumeAndArmsIdleShutdown() {
    // The package's launch intent must resolve to SetupActivity, and the same intent is used for
    // both launches below.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(SetupActivity.class.getName(), launch.getComponent().getClassName());
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    // A provisioned device gets no idle-shutdown alarm on launch.
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
    Robolectric.buildActivity(SetupActivity.class, launch).setup();
    assertNull(alarms.peekNextScheduledAlarm());

    // Once the device is unprovisioned, a launch shows the intro text, sets every stream to its
    // maximum volume and schedules an alarm.
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0);
    SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, launch).setup().get();

    TextView intro = (TextView) ((ViewGroup) activity.getContentView()).getChildAt(0);
    assertEquals(app.getString(R.string.intro), intro.getText().toString());
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // Covers every stream id from STREAM_VOICE_CALL through STREAM_DTMF inclusive.
    for (int stream = AudioManager.STREAM_VOICE_CALL; stream <= AudioManager.STREAM_DTMF;
        stream++) {
      assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
    }
    assertNotNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void swipeDown_putsTheDeviceToSleepAndStays() {
    SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
    // A swipe reaches the activity as a back key, yet the activity stays open; the sleep request
    // is seen only through the hidden helper's log.
    Input.swipeDown(activity);
    assertFalse(activity.isFinishing());
    assertTrue(hiddenCalls().contains("Called goToSleep."));
  }

  @Test
  public void scannedCode_joinsWifiThenAddsTheAccount() throws Exception {
    SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
    // The signing-in label is already showing right after the scan, before any WiFi has been
    // joined.
    scan(activity, code(ACCOUNT, "pw"));
    assertEquals(app.getString(R.string.signing_in), label(R.id.label));
    Wifi.join(app, "Home");
    // Joining WiFi is not enough: while the clock is not set, no account is added.
    assertEquals(0, accounts.getAccountsByType("com.google").length);
    // Setting the clock and announcing ACTION_TIME_CHANGED releases the sign-in, which then
    // finishes in the background.
    SystemClock.setCurrentTimeMillis(CLOCK_MS);
    app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    MainLooper.idleUntil(() -> accounts.getAccountsByType("com.google").length == 1);
    assertEquals(ACCOUNT, accounts.getAccountsByType("com.google")[0].name);
    // The first UserEvent logged is the WiFi connection.
    assertEquals("WIFI_CONNECTED", ShadowLog.getLogsForTag("UserEvent").get(0).msg);
    // Setup goes on in the background; let it end before the next test.
    MainLooper.idleUntil(() -> completeBroadcasts() == 1);
  }

  @Test
  public void scanAgainAfterClockTimeout_signsInOnceWhenTheClockIsSet() throws Exception {
    SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
    scan(activity, code(ACCOUNT, "pw"));
    Wifi.join(app, "Home");
    // If the clock is never set, 30 seconds of looper time is enough for the network-failure tips
    // to appear.
    shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
    assertEquals(app.getString(R.string.network_failed_tips), label(R.id.secondary_label));
    // A second scan and join must still leave exactly one ACTION_TIME_CHANGED receiver, so the
    // first attempt's receiver is not left registered.
    scan(activity, code(ACCOUNT, "pw"));
    Wifi.join(app, "Home");
    assertEquals(1, shadowOf(app).getReceiversForIntent(
        new Intent(Intent.ACTION_TIME_CHANGED)).size());

    // When the time is finally set, exactly one complete broadcast and one server request follow,
    // counted by recorded device ids. The extra two seconds give any duplicate time to show up.
    SystemClock.setCurrentTimeMillis(CLOCK_MS);
    app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    MainLooper.idleUntil(() -> completeBroadcasts() == 1);
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    assertEquals(1, server.deviceIds().size());
  }

  @Test
  public void scannedCode_failuresShowTipsAndATapScansAgain() throws Exception {
    SetupActivity activity = launchWithClockSet();
    // With no password in the code, sign-in fails: the failure tips show, no account is added and
    // a tap opens the scanner again.
    scan(activity, code(ACCOUNT, null));
    Wifi.join(app, "Home");
    MainLooper.idleUntil(() -> app.getString(R.string.sign_in_failed_tips).equals(label(R.id.secondary_label)));
    assertEquals(0, accounts.getAccountsByType("com.google").length);
    Input.tap(activity);
    assertEquals(BarcodeScanActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // The next network add is made to fail, so a code for an open network brings the
    // network-failure tips without any WiFi join.
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAddNetworkFailure();
    // The tap above has already started the scanner, so the result is handed back directly instead
    // of through scan.
    shadowOf(activity).receiveResult(new Intent(activity, BarcodeScanActivity.class),
        Activity.RESULT_OK, new Intent().putExtras(SetupHelper.parseBarcodeValue(
            "ssid=Office&encryption=NONE&username=u&password=pw")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.network_failed_tips), label(R.id.secondary_label));
  }

  @Test
  public void unreachableServer_retriesThreeTimesThenRebootsWithoutAccounts() throws Exception {
    // With the server stopped before launch, no sign-in request gets an answer.
    server.stop();
    SetupActivity activity = launchWithClockSet();
    scan(activity, code(ACCOUNT, "pw"));
    Wifi.join(app, "Home");
    MainLooper.idleUntil(() -> app.getString(R.string.sign_in_failed_rebooting_tips)
        .equals(label(R.id.secondary_label)));
    // Exactly three "No response from server" logs are expected, one for each attempt.
    assertEquals(3, ShadowLog.getLogsForTag("SetupActivity").stream()
        .filter(log -> log.msg.startsWith("No response from server")).count());
    // Accounts are cleared first. The reboot comes only after a further delay, which two seconds
    // of looper time covers, with reason handleSetupAccountError.
    MainLooper.idleUntil(() -> accounts.getAccountsByType("com.google").length == 0);
    PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    assertTrue(shadowOf(power).getRebootReasons().isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    assertEquals("handleSetupAccountError", shadowOf(power).getRebootReasons().get(0));
  }

  @Test
  public void serverSuccess_finishesSetupOnceAndWelcomesTheUser() throws Exception {
    SetupActivity activity = launchWithClockSet();
    scan(activity, code(ACCOUNT, "pw"));
    Wifi.join(app, "Home");
    // Waits until the latest dialog has a label that reads sign-in succeeded; the secondary label
    // then carries the account name.
    MainLooper.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.label) != null
        && app.getString(R.string.sign_in_succeeded).equals(label(R.id.label)));
    assertEquals(ACCOUNT, label(R.id.secondary_label));
    // The server received the ANDROID_ID set in startServer as the device id.
    assertEquals("5e7a1b2c", server.deviceIds().get(0));
    // Success sets the device admin through the hidden helper, starts the backup-account service,
    // names Bluetooth after the returned display name, marks setup finished, disables the setup
    // component and sends one complete broadcast.
    assertTrue(hiddenCalls().contains("Called setActiveAdmin."));
    assertEquals("com.google.android.backup.SetBackupAccount",
        shadowOf(app).getNextStartedService().getAction());
    assertEquals("Sam Rivera's device", BluetoothAdapter.getDefaultAdapter().getName());
    assertTrue(SetupHelper.wasSetupFinished(app));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
        .getComponentEnabledSetting(SetupHelper.SETUP_COMPONENT_NAME));
    assertEquals(1, completeBroadcasts());

    // Two more seconds later the activity starts PostSetupActivity with the display name and
    // finishes.
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    Intent postSetup = shadowOf(activity).getNextStartedActivity();
    assertEquals(PostSetupActivity.class.getName(), postSetup.getComponent().getClassName());
    assertEquals("Sam Rivera", postSetup.getStringExtra("display_name"));
    assertTrue(activity.isFinishing());

    // A set-up device that comes back to setup completes again, and only once per activity.
    ActivityController<SetupActivity> again = Robolectric.buildActivity(SetupActivity.class);
    // A new activity on a device that is already set up completes again straight away, giving a
    // second complete broadcast.
    again.setup();
    MainLooper.idleUntil(() -> completeBroadcasts() == 2);
    // Pausing and resuming sends another server request, for three device ids in all, but no third
    // complete broadcast follows, even after two more seconds.
    again.pause().resume();
    MainLooper.idleUntil(() -> server.deviceIds().size() == 3);
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    assertEquals(2, completeBroadcasts());
  }

  /**
   * Messages logged under HiddenApiHelper, in order, which show which hidden calls were made.
   */
  private static List<String> hiddenCalls() {
    return ShadowLog.getLogsForTag("HiddenApiHelper").stream().map(log -> log.msg)
        .collect(Collectors.toList());
  }

  /**
   * Counts every ACTION_SETUP_COMPLETE broadcast sent in this test; tests wait on this count to
   * know that background setup has ended.
   */
  private static long completeBroadcasts() {
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .filter(i -> "com.google.glass.setup.ACTION_SETUP_COMPLETE".equals(i.getAction()))
        .count();
  }

  @Test
  public void configureIntent_skipsTheServerAndHasTheAccountWhenSyncReturns() throws Exception {
    // An ACTION_CONFIGURE_ACCOUNT intent with skip_account_setup adds the account as soon as WiFi
    // joins and sends nothing to the server. It then finishes with the display_name extra set to
    // ACCOUNT_SETUP_SKIPPED.
    SystemClock.setCurrentTimeMillis(CLOCK_MS);
    ActivityController<SetupActivity> controller =
        Robolectric.buildActivity(SetupActivity.class).setup();
    Bundle extras = code(ACCOUNT, "pw");
    extras.putBoolean("skip_account_setup", true);
    // newIntent delivers the configure intent to the activity that is already running.
    controller.newIntent(new Intent(SetupActivity.ACTION_CONFIGURE_ACCOUNT).putExtras(extras));
    Wifi.join(app, "Home");
    assertEquals(1, accounts.getAccountsByType("com.google").length);

    MainLooper.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    assertTrue(controller.get().isFinishing());
    assertTrue(server.deviceIds().isEmpty());
    assertEquals("ACCOUNT_SETUP_SKIPPED",
        shadowOf(controller.get()).getNextStartedActivity().getStringExtra("display_name"));
  }
}
