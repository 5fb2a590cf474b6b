// Stand-in for the Google sign-in service behind AccountManager: a Robolectric shadow that signs
// accounts in with the password from the options, issues them auth tokens and accepts updated
// credentials. SetupServer maps the tokens back to their accounts.
package com.google.glass.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class SignInShadowAccountManager extends ShadowAccountManager {
  /** Account name of each token issued. */
  private static final Map<String, String> accountsByToken = new ConcurrentHashMap<>();

  /** Returns the name of the account that the token was issued to, or null. */
  static String accountForToken(String token) {
    return token == null ? null : accountsByToken.get(token);
  }

  /** Signs in the options' {@code username} with their {@code password}. */
  @Implementation
  @Override
  protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
      String[] requiredFeatures, Bundle options, Activity activity,
      AccountManagerCallback<Bundle> callback, Handler handler) {
    String username = options == null ? null : options.getString("username");
    String password = options == null ? null : options.getString("password");
    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
      return new DoneFuture(null, callback, handler);
    }
    addAccountExplicitly(new Account(username, accountType), password, null);
    Bundle result = new Bundle();
    result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
    result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
    return new DoneFuture(result, callback, handler);
  }

  /** Issues a token of any type to an account that signed in with a password. */
  @Implementation
  @Override
  protected String blockingGetAuthToken(
      Account account, String authTokenType, boolean notifyAuthFailure) {
    String token = peekAuthToken(account, authTokenType);
    if (token == null && getPassword(account) != null) {
      token = UUID.randomUUID().toString();
      accountsByToken.put(token, account.name);
      setAuthToken(account, authTokenType, token);
    }
    return token;
  }

  /** Takes the options' non-empty {@code password} as the account's new credentials. */
  @Implementation
  protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType,
      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
      Handler handler) {
    String password = options == null ? null : options.getString("password");
    Bundle result = new Bundle();
    if (TextUtils.isEmpty(password)) {
      result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
      result.putString(AccountManager.KEY_ERROR_MESSAGE, "No password");
    } else {
      setPassword(account, password);
      result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
      result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
    }
    return new DoneFuture(result, callback, handler);
  }

  /**
   * A future that is done from the start, so getResult() needs no looper; a null result fails
   * with AuthenticatorException. The callback is posted to the handler, else the main thread.
   */
  private static final class DoneFuture implements AccountManagerFuture<Bundle> {
    private final Bundle result;

    DoneFuture(Bundle result, final AccountManagerCallback<Bundle> callback, Handler handler) {
      this.result = result;
      if (callback != null) {
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
          @Override
          public void run() {
            callback.run(DoneFuture.this);
          }
        });
      }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return true;
    }

    @Override
    public Bundle getResult() throws AuthenticatorException {
      if (result == null) {
        throw new AuthenticatorException("A username and a password are needed");
      }
      return result;
    }

    @Override
    public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
      return getResult();
    }
  }
}
