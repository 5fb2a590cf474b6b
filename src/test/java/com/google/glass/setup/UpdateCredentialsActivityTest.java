/*
 * Tests the activity that updates an existing account's credentials from a scanned token. setUp
 * adds one account and starts the activity. scan taps, checks that the scanner was started for a
 * result and hands one back. The tests then check the dialog text, the stored password, the
 * relogin notification and the ACCOUNT_RELOGIN user events.
 */
package com.google.glass.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.glass.testing.Input;
import com.google.glass.util.ReloginHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCredentialsActivityTest {
  /**
   * The account added in setUp; its stored password is where the token ends up.
   */
  private final Account account = new Account("sam.rivera@example.com", "com.google");
  private UpdateCredentialsActivity activity;

  @Before
  public void setUp() {
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
    activity = Robolectric.setupActivity(UpdateCredentialsActivity.class);
  }

  /** Taps to scan and hands back the scan's result. */
  private void scan(int resultCode, Intent data) {
    Input.tap(activity);
    // The scanner must be started for a result, so this reads getNextStartedActivityForResult
    // rather than getNextStartedActivity.
    Intent scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(BarcodeScanActivity.class.getName(), scanIntent.getComponent().getClassName());
    shadowOf(activity).receiveResult(scanIntent, resultCode, data);
    // Runs queued main-looper work so the effects of the result are visible to the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String dialogMessage() {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.label)).getText()
        .toString();
  }

  /**
   * Collects UserEvent log messages in the order they were logged.
   */
  private static List<String> userEvents() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserEvent")) {
      events.add(item.msg);
    }
    return events;
  }

  @Test
  public void scannedToken_updatesCredentials() {
    NotificationManager notifications =
        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posts a notification under the relogin id so the test can see it cleared on success.
    notifications.notify(ReloginHelper.NOTIFICATION_ID, new Notification());

    scan(Activity.RESULT_OK, new Intent().putExtra("token", "4/xyz"));

    // The token is stored as the password with a code: prefix, so 4/xyz becomes code:4/xyz.
    assertEquals("code:4/xyz", AccountManager.get(activity).getPassword(account));
    assertEquals(activity.getString(R.string.sign_in_succeeded), dialogMessage());
    assertNull(shadowOf(notifications).getNotification(ReloginHelper.NOTIFICATION_ID));
    // Success logs ACCOUNT_RELOGIN 0 and then 1, while the empty-token test below logs 0 and then
    // 2.
    assertEquals(Arrays.asList("ACCOUNT_RELOGIN 0", "ACCOUNT_RELOGIN 1"), userEvents());
  }

  @Test
  public void emptyToken_fails() {
    // An empty token counts as a failed sign-in.
    scan(Activity.RESULT_OK, new Intent().putExtra("token", ""));

    assertEquals(activity.getString(R.string.sign_in_failed), dialogMessage());
    assertEquals(Arrays.asList("ACCOUNT_RELOGIN 0", "ACCOUNT_RELOGIN 2"), userEvents());
  }

  @Test
  public void cancelledScan_showsErrorAndSwipeFinishes() {
    // A cancelled scan shows the scanner's return_error text as the message, and a swipe down then
    // finishes the activity.
    scan(Activity.RESULT_CANCELED, new Intent().putExtra("return_error", "No camera"));

    assertEquals("No camera", dialogMessage());
    Input.swipeDown(activity);
    assertTrue(activity.isFinishing());
  }
}
