/*
 * Checks two behaviours that go through the device's hidden platform APIs under Robolectric.
 * Restoring settings first starts the backup-account service with the given account, and then logs
 * and stops when no restore session is available. The second test checks the value the hidden
 * view-configuration helper reports for the tap timeout.
 */
package com.google.glass.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.view.ViewConfiguration;

import com.google.glass.hidden.HiddenViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsRestoreHelperTest {

  @Test
  public void restoreSettings_stopsCleanlyWithoutTheHiddenBackupService() {
    Application app = RuntimeEnvironment.getApplication();
    Account account = new Account("owner@example.com", "com.google");
    SettingsRestoreHelper.restoreSettings(app, account);

    // getNextStartedService returns the earliest recorded service start, so this checks the first
    // service the helper started.
    Intent setAccount = shadowOf(app).getNextStartedService();
    assertEquals("com.google.android.backup.SetBackupAccount", setAccount.getAction());
    assertEquals(account, setAccount.getParcelableExtra("backupAccount"));
    // Only the last entry for the tag has to be the null-session message, so any earlier logging
    // by the helper is allowed.
    ShadowLog.LogItem last = ShadowLog.getLogsForTag("SettingsRestoreHelper").get(
        ShadowLog.getLogsForTag("SettingsRestoreHelper").size() - 1);
    assertEquals("restoreSession was null.", last.msg);
  }

  @Test
  public void deviceTapTimeout() {
    assertEquals(65535, HiddenViewConfiguration.getDeviceTapTimeout(
        ViewConfiguration.get(RuntimeEnvironment.getApplication())));
  }
}
