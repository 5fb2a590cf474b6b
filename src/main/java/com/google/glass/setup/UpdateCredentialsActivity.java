/*
 * Lets the user re-authenticate an account already on the device by scanning a token barcode.
 * Confirming launches BarcodeScanActivity. Its result either passes the token to
 * AuthUtils.updateCredentials with an asynchronous callback, or shows the returned error. The
 * callback waits up to 15 seconds for the account manager result and leads to a success or failure
 * dialog, and each of these finishes the activity when done. barcodeScanned gates onConfirm so
 * that no new scan starts after a successful one. Relogin events are logged with "0" on create,
 * "1" on success and "2" on failure.
 */
package com.google.glass.setup;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.glass.app.GlassActivity;
import com.google.glass.logging.UserEventAction;
import com.google.glass.sound.SoundManager;
import com.google.glass.util.AuthUtils;
import com.google.glass.util.ReloginHelper;
import com.google.glass.widget.MessageDialog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Activity which allows the user to scan an auth token for an account that exists on the device, but
 * requires the credentials to be updated.
 */
public final class UpdateCredentialsActivity extends GlassActivity {
  /**
   * Bounds how long the callback blocks in getResult: 15 * 1000 = 15000 ms.
   */
  private static final long UPDATE_CREDENTIALS_TIMEOUT_MS = 15 * 1000;

  /**
   * Set true only after a RESULT_OK scan. While it is true, onConfirm returns false and does not
   * relaunch the scanner.
   */
  private boolean barcodeScanned;
  private AccountManagerCallback<Bundle> updateCallback = new AccountManagerCallback<Bundle>() {
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
      try {
        // A result bundle with no KEY_ERROR_CODE entry counts as success. Any value under that
        // key, whatever its type, is treated as a failure.
        Object errorCode = future.getResult(UPDATE_CREDENTIALS_TIMEOUT_MS,
            TimeUnit.MILLISECONDS).get(AccountManager.KEY_ERROR_CODE);

        if (null == errorCode) {
          Log.d(getTag(), "No errors found, update was successful.");
          onSuccess();
        } else {
          Log.w(getTag(), "Errors found, update was unsuccessful: " + errorCode);
          onFailure();
        }
      } catch (OperationCanceledException e) {
        Log.w(getTag(), "Errors found, update was unsuccessful: " + e.getMessage());
        onFailure();
      } catch (AuthenticatorException e) {
        Log.w(getTag(), "Errors found, update was unsuccessful: " + e.getMessage());
        onFailure();
      } catch (IOException e) {
        Log.w(getTag(), "Errors found, update was unsuccessful: " + e.getMessage());
        onFailure();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    logUserEvent(UserEventAction.ACCOUNT_RELOGIN, "0");
  }

  @Override
  protected int provideContentView() {
    return R.layout.setup_activity;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning here skips the switch, so barcodeScanned keeps its previous value and no dialog is
    // shown.
    if (null == data) {
      Log.w(getTag(), "Data returned was null, taking no action.");
      return;
    }

    switch (resultCode) {
      case Activity.RESULT_OK:
        // The user scanned the barcode successfully
        barcodeScanned = true;
        // The token extra may be missing or empty, and updateAccountCredentials then goes straight
        // to the failure path.
        updateAccountCredentials(data.getStringExtra("token"));
        break;

      case Activity.RESULT_CANCELED:
        // The user did not scan the barcode successfully
        barcodeScanned = false;
        // Resetting the flag would allow another scan on the next confirm, but the error dialog
        // finishes the activity when it is dismissed or done.
        showError(data.getStringExtra("return_error"));
        break;

      default:
        // Do nothing
    }
  }

  @Override
  public boolean onConfirm() {
    if (!barcodeScanned) {
      getSoundManager().playSound(SoundManager.SoundId.TAP);
      // Request code 0 is never checked in onActivityResult, so any result that carries data is
      // handled the same way.
      startActivityForResult(new Intent(this, BarcodeScanActivity.class), 0);
      return true;
    } else {
      return false;
    }
  }

  private void updateAccountCredentials(String scannedToken) {
    if (TextUtils.isEmpty(scannedToken)) {
      onFailure();
    } else {
      // The content is hidden so that only the non-dismissable progress dialog shows while the
      // account manager works, until the callback shows the success or failure message.
      getContentView().setVisibility(View.INVISIBLE);

      // Account credentials are being updated, show spinner until the update succeeds or fails
      showMessage(new MessageDialog.Builder(this)
          .setMessage(R.string.signing_in)
          .setIcon(R.drawable.ic_signing_in)
          .setAutoHide(false)
          .setShowProgress(true)
          .setKeepScreenOn(true)
          .setDismissable(false)
          .build());
      AuthUtils authUtils = new AuthUtils(this);
      authUtils.updateCredentials(updateCallback, scannedToken);
    }
  }

  private void showError(String error) {
    showMessage(new MessageDialog.Builder(this)
        .setMessage(error)
        .setAutoHide(false)
        .setIcon(R.drawable.ic_exclamation_big)
        .setListener(new MessageDialog.Listener() {
          @Override
          public boolean onConfirmed() {
            return false;
          }

          @Override
          public void onDismissed() {
            onDone();
          }

          @Override
          public void onDone() {
            finish();
          }
        })
        .build());
  }

  private void onSuccess() {
    showMessage(new MessageDialog.Builder(this)
        .setMessage(R.string.sign_in_succeeded)
        .setIcon(R.drawable.ic_done_large)
        .setSound(SoundManager.SoundId.SUCCESS, getSoundManager())
        .setKeepScreenOn(true)
        .setExpanded(true)
        .setListener(new MessageDialog.SimpleListener() {
          @Override
          public void onDone() {
            finish();
          }
        })
        .build());

    new ReloginHelper(this).hideActiveItem();

    logUserEvent(UserEventAction.ACCOUNT_RELOGIN, "1");
  }

  private void onFailure() {
    showMessage(new MessageDialog.Builder(this)
        .setMessage(R.string.sign_in_failed)
        .setIcon(R.drawable.ic_warning_large)
        .setSound(SoundManager.SoundId.ERROR, getSoundManager())
        .setKeepScreenOn(true)
        .setExpanded(true)
        .setListener(new MessageDialog.SimpleListener() {
          @Override
          public void onDone() {
            finish();
          }
        })
        .build());

    logUserEvent(UserEventAction.ACCOUNT_RELOGIN, "2");
  }
}
