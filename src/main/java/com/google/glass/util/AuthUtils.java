package com.google.glass.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

/**
 * Access to the device's Google account through {@link AccountManager}.
 */
public class AuthUtils {
  private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

  private final AccountManager accountManager;

  public AuthUtils(Context context) {
    accountManager = AccountManager.get(context);
  }

  /**
   * Returns the first Google account, or null when there is none.
   */
  public Account getGoogleAccount() {
    Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    return accounts.length > 0 ? accounts[0] : null;
  }

  /**
   * Removes every Google account, then runs {@code onDone} once on the main thread; at once when
   * there is no account.
   */
  @SuppressWarnings("deprecation")
  public void deleteAllAccounts(final Runnable onDone) {
    Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    if (accounts.length == 0) {
      onDone.run();
      return;
    }
    final int[] remaining = {accounts.length};
    AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
      @Override
      public void run(AccountManagerFuture<Boolean> future) {
        if (--remaining[0] == 0) {
          onDone.run();
        }
      }
    };
    for (Account account : accounts) {
      // A null handler calls back on the main thread.
      accountManager.removeAccount(account, callback, null);
    }
  }

  /**
   * Updates the Google account's credentials with a scanned token, sent as the password
   * {@code "code:" + token}. The callback runs on the main thread.
   */
  public void updateCredentials(AccountManagerCallback<Bundle> callback, String token) {
    Bundle options = new Bundle();
    options.putString("password", "code:" + token);
    accountManager.updateCredentials(getGoogleAccount(), null, options, null, callback, null);
  }
}
