package com.google.glass.setup;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.google.glass.util.HiddenApiHelper;
import com.google.glass.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Contains helper methods to restore the settings syncs for an account.
 */
public class SettingsRestoreHelper {

  /**
   * The steps below run in a fixed order: enable backup, select the transport, set the account,
   * open a session, then request restore sets. The restore itself starts from the listener
   * callback.
   */
  private static final String SET_BACKUP_ACCOUNT_ACTION =
      "com.google.android.backup.SetBackupAccount";

  private static final String EXTRA_BACKUP_ACCOUNT = "backupAccount";

  private static final String GOOGLE_BACKUP_TRANSPORT =
      "com.google.android.backup/.BackupTransportService";

  private static final String TAG = SettingsRestoreHelper.class.getSimpleName();

  /**
   * Uses the hidden backup manager to restore settings backup snapshots for the
   * specified Google account.
   */
  public static void restoreSettings(final Context context, final Account account) {
    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    // BackupManager is a @hide class and can't be used normally.
    final Object backupManager = HiddenApiHelper.getBackupManager();

    // Enables backup service.
    HiddenApiHelper.setBackupEnabled(backupManager, true);
    Log.d(TAG, "Enabled backup manager.");

    // Sets the Google backup transport.
    HiddenApiHelper.selectBackupTransport(backupManager, GOOGLE_BACKUP_TRANSPORT);
    Log.d(TAG, "Selected Google backup transport.");

    // Sets the backup account the target one.
    Intent setBackupAccount = new Intent(SET_BACKUP_ACCOUNT_ACTION);
    setBackupAccount.putExtra(EXTRA_BACKUP_ACCOUNT, account);
    // Service intents must name their package; the backup service is the transport's.
    setBackupAccount.setPackage("com.google.android.backup");
    try {
      // A failure here is only logged, and the restore still proceeds.
      context.startService(setBackupAccount);
      Log.logPii(android.util.Log.DEBUG, TAG, "Set backup account to: " + account.name);
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, "Unable to enable backup account for " + account.name);
    }

    // Returns early when no session could be opened, before any listener is created.
    final Object restoreSession = HiddenApiHelper.beginRestoreSession(backupManager, null, null);
    if (restoreSession == null) {
      Log.e(TAG, "restoreSession was null.");
      return;
    }

    // Setup restore listener with our custom proxy and get available restore
    // sets.
    Object proxyObj =
        HiddenApiHelper.newGlassRestoreSetListenerInstance(new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            Log.d(TAG, "[ProxiedGlassRestoreSetListener], method invoked=" + methodName);
            if ("onNewestRestoreSetAvailable".equals(methodName)) {
              // The callback must carry exactly one argument, the newest restore set, which may be
              // null.
              if (args == null || args.length != 1) {
                throw new IllegalArgumentException("Invalid arguments.");
              }
              Object restoreSet = args[0];
              if (restoreSet == null) {
                Log.e(TAG, "No restore set available.");
                HiddenApiHelper.endRestoreSession(restoreSession);
                return null;
              }

              // The fields are read by reflection because the restore set's type is not visible
              // here.
              long token = restoreSet.getClass().getField("token").getLong(restoreSet);
              String name = restoreSet.getClass().getField("name").get(restoreSet).toString();
              Log.d(TAG, "Restore set '" + name + "' available with token="
                  + Long.toHexString(token));

              // Restores only the settings provider package from the chosen set.
              int result = HiddenApiHelper.restoreSome(
                  restoreSession, proxy, token, new String[] {"com.android.providers.settings"});
              Log.d(TAG, "Started restore process... result=" + result);

              return null;
            } else if ("restoreStarting".equals(methodName)) {
              Log.d(TAG, "Restore has successfully started...");
              return null;
            } else if ("restoreFinished".equals(methodName)) {
              Log.d(TAG, "Restore has completed.");
              // With a restore set, the session ends here, after the restore has finished. The
              // supplicant configuration is then reloaded so restored settings take effect.
              HiddenApiHelper.endRestoreSession(restoreSession);
              Log.d(TAG, "Restore session ended, re-enabling wifi.");
              HiddenApiHelper.reloadSupplicantConfiguration(wifiManager);
              return null;
            } else if (method.getName().equals("toString")) {
              return "[ProxiedGlassRestoreSetListener]";
            }
            return null;
          }
        });

    int result = HiddenApiHelper.getAvailableRestoreSets(restoreSession, proxyObj);
    Log.d(TAG, "getAvailableRestoreSets returned " + result);
  }
}
