/*
 * Drives first-time device setup. Confirming starts a barcode scan that supplies WiFi and login
 * fields; the activity then connects to WiFi, waits for a plausible clock, and adds a Google
 * account through AccountManager. It then asks the server to set up the user account, provisions
 * the device and hands off to PostSetupActivity. An ACTION_CONFIGURE_ACCOUNT intent enters the
 * same path at the WiFi step without a scan. Steps continue through callbacks and AsyncTasks, so
 * work may finish on a background thread and UI is routed back through the main-thread executor or
 * the handler. The NTP receiver, the retry count and the setupSucceeded flag are shared across
 * these steps.
 */
package com.google.glass.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import com.google.common.annotations.VisibleForTesting;
import com.google.glass.app.GlassActivity;
import com.google.glass.app.GlassApplication;
import com.google.glass.input.InputListener;
import com.google.glass.logging.UserEventAction;
import com.google.glass.net.ProtoRequestDispatcher;
import com.google.glass.net.ProtoResponseHandler;
import com.google.glass.net.ServerConstants;
import com.google.glass.sound.SoundManager;
import com.google.glass.util.AuthUtils;
import com.google.glass.util.HiddenApiHelper;
import com.google.glass.util.MainThreadExecutorManager;
import com.google.glass.util.PowerHelper;
import com.google.glass.util.SafeBroadcastReceiver;
import com.google.glass.util.SettingsSecure;
import com.google.glass.util.SetupHelper;
import com.google.glass.util.WifiHelper;
import com.google.glass.widget.MessageDialog;
import com.google.googlex.glass.common.proto.ResponseWrapper;
import com.google.googlex.glass.common.proto.SetupUserAccountRequest;
import com.google.googlex.glass.common.proto.SetupUserAccountResponse;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class SetupActivity extends GlassActivity {

  /**
   * Display name used when account setup was skipped.
   */
  private static final String ACCOUNT_SETUP_SKIPPED_DISPLAY_NAME = "ACCOUNT_SETUP_SKIPPED";

  /**
   * Launch this activity with this action to force setup to happen by entering account
   * information.
   */
  public static final String ACTION_CONFIGURE_ACCOUNT =
      "com.google.glass.setup.CONFIGURE_ACCOUNT";

  /**
   * Indicates that synchronous account creation should be performed.
   */
  private static final String EXTRA_CONFIGURE_SYNC = "sync";

  /**
   * Indicates that account setup should be skipped.
   */
  private static final String EXTRA_CONFIGURE_SKIP_ACCOUNT_SETUP = "skip_account_setup";

  /**
   * A clock reading below this many epoch milliseconds is treated as not yet set, so
   * setupDeviceTime waits for a time-change broadcast before logging in.
   */
  private static final long INVALID_TIME = 1307372400000L;

  // Max amount of time to wait for adding an account.
  private static final int ADD_ACCOUNT_TIMEOUT_SECONDS = 120;

  /**
   * Keys of the options bundle passed to AccountManager.addAccount; a token is sent under the
   * password key with a "code:" prefix.
   */
  private static final String LOGIN_OPTION_PASSWORD = "password";
  private static final String LOGIN_OPTION_USERNAME = "username";

  /**
   * Network-error retries allowed per login, so up to four setup-user-account requests in total
   * once onLoginSucceeded has reset the count.
   */
  private static final int MAX_RETRY_COUNT = 3;
  // Minimum time the account setup failure dialog stays visible.
  static final long MIN_SETUP_ACCOUNT_FAILED_DIALOG_MS = 2000L;
  /**
   * How long setupDeviceTime waits for ACTION_TIME_CHANGED before showing the network failure
   * dialog.
   */
  private static final long NTP_TIMEOUT_MS = 30000L;

  /**
   * Acts only while the NTP receiver is still registered. The receiver unregisters itself on a
   * time change and onDestroy nulls the field, so a timeout left over after either does nothing.
   */
  private final Runnable ntpTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      Log.d(getTag(), "NTP timeout occurred, we never got the ACTION_TIME_CHANGED broadcast.");
      if (ntpTimeReceiver != null && ntpTimeReceiver.isRegistered()) {
        showErrorDialog(R.string.network_failed_tips);
      }
    }
  };

  /**
   * Reports each screen on or off to SetupApplication as a user action that starts and ends at
   * once.
   */
  private final SafeBroadcastReceiver screenOnOffReceiver = new SafeBroadcastReceiver() {
    @Override
    public void onReceiveInternal(Context context, Intent intent) {
      Log.d(getTag(), "Received intent: " + intent);

      if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
          || Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        SetupApplication.from(SetupActivity.this).onUserActionStart();
        SetupApplication.from(SetupActivity.this).onUserActionEnd();
      }
    }

    @Override
    protected String getTag() {
      return SetupActivity.this.getTag() + "/screenOnOffReceiver";
    }
  };

  private PowerHelper powerHelper;

  private WifiHelper wifiHelper;

  /**
   * Package-private so RebootDelayRunnable can post the reboot on it; null until onCreate runs.
   */
  Handler handler;
  /**
   * Assigned while waiting for a clock change; it stays assigned after unregistering itself, so
   * checks use isRegistered rather than null alone.
   */
  private SafeBroadcastReceiver ntpTimeReceiver;

  private PackageManager packageManager;
  private ProtoRequestDispatcher requestDispatcher;
  /**
   * Set once the finishing work is scheduled; later calls to onAccountSetupSucceeded return early.
   */
  private boolean setupSucceeded = false;
  /**
   * Counts network-error retries of setupUserAccount; reset to zero in onLoginSucceeded.
   */
  private int setupUserAccountRetryCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    powerHelper = new PowerHelper(this);
    wifiHelper = new WifiHelper(this);

    // Created on the main thread in onCreate, so everything posted to it runs on the main thread.
    handler = new Handler();

    setVolumeToMax();
    packageManager = getPackageManager();

    // Released with exit() in onDestroy.
    requestDispatcher = GlassApplication.from(this).getRequestDispatcher();
    // Record that setup has started, only if the user hadn't already finished a (possibly broken)
    // setup.
    if (!SetupHelper.wasSetupFinished(this)) {
      SetupApplication.from(this).onSetupStart();
      SetupApplication.from(this).onUserActionEnd();
    }

    IntentFilter screenOnOffIntentFilter = new IntentFilter();
    screenOnOffIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
    screenOnOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    // Unregistered in onDestroy.
    screenOnOffReceiver.register(this, screenOnOffIntentFilter);
  }

  @Override
  protected int provideContentView() {
    return R.layout.setup_activity;
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A device that already has an account and the provisioned flag skips scanning and sends the
    // user-account request again. The string argument travels as the pairing value into the
    // post-setup intent.
    if (isDeviceSetup()) {
      setupUserAccount("Fat, lazy old string of no importance");
    }
  }

  /**
   * Returns {@code true} if a Google account exists and the device is marked as provisioned.
   */
  protected boolean isDeviceSetup() {
    boolean isDeviceProvisioned = false;
    // The provisioned flag is read only when an account exists; without one the method returns
    // false.
    boolean hasGoogleAccount = new AuthUtils(this).getGoogleAccount() != null;
    if (hasGoogleAccount) {
      try {
        // A missing setting is logged and counts as not provisioned.
        isDeviceProvisioned = Settings.Secure.getInt(getContentResolver(),
            Settings.Secure.DEVICE_PROVISIONED) == 1;
      } catch (Settings.SettingNotFoundException e) {
        // Setting not found.
        Log.w(getTag(), "Device provisioned setting not found", e);
      }
    }
    return isDeviceProvisioned;
  }

  @Override
  protected void onDestroy() {
    // Nulling the field also turns any pending ntpTimeoutRunnable into a no-op, since that
    // runnable checks the field for null.
    if (ntpTimeReceiver != null) {
      ntpTimeReceiver.unregister(this);
      ntpTimeReceiver = null;
    }
    screenOnOffReceiver.unregister(this);
    wifiHelper.release();
    requestDispatcher.exit();

    super.onDestroy();
  }

  @Override
  public boolean onConfirm() {
    // Opens a user action that onActivityResult or an error dialog later ends.
    SetupApplication.from(this).onUserActionStart();

    getSoundManager().playSound(SoundManager.SoundId.TAP);
    Intent barcodeScanIntent = new Intent(this, BarcodeScanActivity.class);
    // The result arrives in onActivityResult, which ignores the request code.
    startActivityForResult(barcodeScanIntent, 0);
    return true;
  }

  @Override
  public boolean onDismiss(InputListener.DismissAction dismissAction) {
    // Just put the device to sleep on a swipe.
    powerHelper.goToSleep();
    return false;
  }

  @Override
  protected boolean shouldScreenOffFinish() {
    return false;
  }

  @Override
  protected void onNewIntent(final Intent data) {
    super.onNewIntent(data);

    // If the activity is launched with this action, that means we should force
    // setup to happen by entering account information.
    if (ACTION_CONFIGURE_ACCOUNT.equals(data.getAction())) {
      Log.i(getTag(), "Request to configure account");

      final LoginFieldsHelper loginFields = new LoginFieldsHelper(data.getExtras());

      Log.i(getTag(), "About to start WiFi connection");
      wifiHelper.connect(loginFields.ssid, loginFields.encryption, loginFields.psk,
          new WifiHelper.WifiConnectionCallback() {
            @Override
            public void onConnectionFailed() {
              Log.i(getTag(), "Failed to connect to WiFi");
            }

            @Override
            public void onConnected() {
              Log.i(getTag(), "Connected to WiFi, Adding account");
              // Without extras, this path adds the account synchronously and does not skip account
              // setup; setupGlass passes false for both.
              boolean sync = data.getBooleanExtra(EXTRA_CONFIGURE_SYNC, true);
              boolean skipAccountSetup =
                  data.getBooleanExtra(EXTRA_CONFIGURE_SKIP_ACCOUNT_SETUP, false);

              Log.i(getTag(), "sync == " + Boolean.toString(sync));
              Log.i(getTag(), "skipAccountSetup == " + Boolean.toString(skipAccountSetup));
              setupDeviceTime(loginFields.username, loginFields.password, loginFields.token,
                  loginFields.btDeviceForPair, sync, skipAccountSetup);
            }
          });
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // RESULT_OK needs data carrying the scanned extras. RESULT_CANCELED with data shows its
    // "return_error" string, and without data only ends the user action.
    switch(resultCode) {
      case RESULT_OK:
        setupGlass(data.getExtras());
        break;
      case RESULT_CANCELED:
        if (data != null) {
          showError(data.getStringExtra("return_error"));
        } else {
          SetupApplication.from(this).onUserActionEnd();
        }
        break;
      default:
        // Ignore other result codes.
    }
  }

  /**
   * Connects to WiFi and then signs this device in with the scanned account information.
   */
  private void setupGlass(Bundle bundle) {
    // Progress dialog for the whole sign-in. The error or success dialog that follows replaces it,
    // which is why onDone restores the content only when no other message is showing.
    showMessage(
        new MessageDialog.Builder(this)
            .setMessage(R.string.signing_in)
            .setIcon(R.drawable.ic_signing_in)
            .setAutoHide(false)
            .setShowProgress(true)
            .setKeepScreenOn(true)
            .setDismissable(false)
            .setListener(new MessageDialog.SimpleListener() {
              @Override
              public void onDone() {
                if (!isMessageShowing()) {
                  getContentView().setVisibility(View.VISIBLE);
                }
              }
            })
            .build());
    // Content stays hidden until a dialog's onDone finds no message showing.
    getContentView().setVisibility(View.GONE);

    final LoginFieldsHelper loginFields = new LoginFieldsHelper(bundle);
    wifiHelper.connect(loginFields.ssid, loginFields.encryption, loginFields.psk,
        new WifiHelper.WifiConnectionCallback() {
          @Override
          public void onConnectionFailed() {
            // A WiFi failure ends this attempt; confirming the error dialog starts a new scan.
            showErrorDialog(R.string.network_failed_tips);
          }

          @Override
          public void onConnected() {
            logUserEvent(UserEventAction.WIFI_CONNECTED);
            Log.d(getTag(), "Connected to WiFi. Checking clock ...");
            setupDeviceTime(loginFields.username, loginFields.password, loginFields.token,
                loginFields.btDeviceForPair, false, false);
          }
        });
  }

  private void setupDeviceTime(final String username, final String password, final String token,
      final String btDeviceForPair, final boolean synchronous, final boolean skipAccountSetup) {
    final Time now = new Time();
    now.setToNow();
    Log.d(getTag(), "Current time is: " + now.format3339(true) + " -- " + now.toMillis(true));
    // toMillis(true) ignores daylight saving, which does not matter for a threshold this coarse.
    if (now.toMillis(true) < INVALID_TIME) {
      Log.d(getTag(), "Invalid time detected: " + now.format3339(true));

      // The receiver holds the login arguments and resumes login on the first time change. An
      // earlier wait's receiver goes first, so one time change starts one login.
      if (ntpTimeReceiver != null) {
        ntpTimeReceiver.unregister(this);
      }
      // The receiver captures the login arguments and resumes the login with them once the clock
      // changes.
      ntpTimeReceiver = new SafeBroadcastReceiver() {
        @Override
        public void onReceiveInternal(Context context, Intent intent) {
          if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            // Cancels the timeout so a successful clock change shows no error.
            handler.removeCallbacks(ntpTimeoutRunnable);
            now.setToNow();
            Log.d(getTag(), "Time set to " + now.format3339(true) + ", continuing with setup.");
            // Unregisters first so a later time change cannot start a second login, and so a
            // pending timeout sees the receiver as unregistered.
            unregister(SetupActivity.this);
            login(username, password, token, btDeviceForPair, synchronous, skipAccountSetup);
          }
        }

        @Override
        protected String getTag() {
          return SetupActivity.this.getTag() + "/ntpTimeReceiver";
        }
      };
      ntpTimeReceiver.register(this, Intent.ACTION_TIME_CHANGED);
      // Removing before posting keeps a single timeout pending across repeated waits; a second
      // wait 10 s after the first moves the timeout to 30 s after the second.
      handler.removeCallbacks(ntpTimeoutRunnable);
      handler.postDelayed(ntpTimeoutRunnable, NTP_TIMEOUT_MS);
    } else {
      Log.d(getTag(), "Time looks correct: " + now.format3339(true) + ", continuing with setup.");
      login(username, password, token, btDeviceForPair, synchronous, skipAccountSetup);
    }
  }

  private void login(String username, String password, String token,
      String btDeviceForPair, boolean synchronous, boolean skipAccountSetup) {
    // When an account is already present, the supplied credentials are ignored and setup moves
    // straight to onLoginSucceeded.
    Account account = new AuthUtils(getApplicationContext()).getGoogleAccount();
    if (account != null) {
      Log.d(getTag(), "There already is a Google account: " + account.name);
      onLoginSucceeded(skipAccountSetup, btDeviceForPair);
      return;
    }

    final AccountManager accountManager =
        (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
    internalAddGoogleAccount(accountManager, username, password, token, btDeviceForPair,
        synchronous, skipAccountSetup);
  }

  @VisibleForTesting
  boolean internalAddGoogleAccount(final AccountManager accountManager, final String username,
      final String password, final String token, final String btDeviceForPair,
      boolean synchronous, final boolean skipAccountSetup) {
    Bundle bundle = new Bundle();
    bundle.putString(LOGIN_OPTION_USERNAME, username);
    // A password wins over a token. With neither, the method shows an error and returns false
    // without calling addAccount.
    if (!TextUtils.isEmpty(password)) {
      bundle.putString(LOGIN_OPTION_PASSWORD, password);
    } else if (!TextUtils.isEmpty(token)) {
      bundle.putString(LOGIN_OPTION_PASSWORD, "code:" + token);
    } else {
      Log.d(getTag(), "Login failed, need password or token.");
      showErrorDialog(R.string.sign_in_failed_tips);
      return false;
    }

    // Passing this activity lets AccountManager start any authenticator screen itself; with no
    // callback, the result is read only through the future.
    final AccountManagerFuture<Bundle> addAccountFuture =
        accountManager.addAccount("com.google", null, null, bundle, this,
            null, null);

    AsyncTask<Void, Void, Boolean> newAccountTask = new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        try {
          // Blocks this background thread for up to ADD_ACCOUNT_TIMEOUT_SECONDS.
          Bundle result = addAccountFuture.getResult(ADD_ACCOUNT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
          String authAccount = result.getString(AccountManager.KEY_ACCOUNT_NAME);
          // A result for a different account name counts as failure even though AccountManager
          // reported success.
          if (!username.equals(authAccount)) {
            Log.w(getTag(), "Login failed because account we are logging in with (" + username
                + ") does not match account from GLS result (" + authAccount + ").");
            showErrorDialog(R.string.network_failed_tips);
            return false;
          }

          // Confirms the account is actually listed under the returned type before reporting
          // success.
          Account[] accounts = accountManager.getAccountsByType(
              result.getString(AccountManager.KEY_ACCOUNT_TYPE));

          Account addedAccount = null;
          for (Account account : accounts) {
            if (authAccount.equals(account.name)) {
              addedAccount = account;
              break;
            }
          }
          if (addedAccount == null) {
            Log.w(getTag(), "Login failed because we could not find the added account.");
            showErrorDialog(R.string.network_failed_tips);
            return false;
          }

          Log.d(getTag(), "Login successful: " + addedAccount.name);
          return true;
        } catch (OperationCanceledException e) {
          Log.w(getTag(), "Login failed because operation canceled.");
          showErrorDialog(R.string.sign_in_failed_tips);
        } catch (AuthenticatorException e) {
          Log.w(getTag(), "Login failed because authenticator failed.");
          showErrorDialog(R.string.sign_in_failed_tips);
        } catch (IOException e) {
          Log.w(getTag(), "Login failed because connection failed.");
          showErrorDialog(R.string.sign_in_failed_tips);
        }

        return false;
      }

      @Override
      protected void onPostExecute(Boolean result) {
        // Runs on the main thread; only a true result continues setup.
        if (result) {
          onLoginSucceeded(skipAccountSetup, btDeviceForPair);
        }
      }
    }.execute();

    // In synchronous mode the caller's thread waits for the task, and the task's result is
    // returned. Otherwise true only means the request was started.
    if (synchronous) {
      Log.i(getTag(), "Performing synchronous account creation, blocking until done");
      try {
        boolean result = newAccountTask.get();
        if (result) {
          Log.i(getTag(), "Account created");
        } else {
          Log.i(getTag(), "Account not created");
        }
        return result;
      } catch (InterruptedException e) {
        return false;
      } catch (ExecutionException e) {
        return false;
      }
    }

    return true;
  }

  private void onLoginSucceeded(boolean skipAccountSetup, String btDeviceForPair) {
    // Skipping bypasses the server request and finishes with a placeholder display name and no
    // photo.
    if (skipAccountSetup) {
      Log.d(getTag(), "Skipping account setup.");
      onAccountSetupSucceeded(ACCOUNT_SETUP_SKIPPED_DISPLAY_NAME, null, btDeviceForPair);
    } else {
      setupUserAccountRetryCount = 0;
      setupUserAccount(btDeviceForPair);
    }
  }

  private void setupUserAccount(final String btDeviceForPair) {
    Log.d(getTag(), "Executing request to setup user account.");

    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        // The ANDROID_ID read runs in the background; the request is built from it on the main
        // thread in onPostExecute.
        SettingsSecure settings = new SettingsSecure(getContentResolver());
        return settings.getString(Settings.Secure.ANDROID_ID);
      }

      @Override
      protected void onPostExecute(String deviceId) {
        SetupUserAccountRequest request =
            SetupUserAccountRequest.newBuilder().setDeviceId(deviceId).build();
        requestDispatcher.dispatch(
            ServerConstants.Action.SETUP_USER_ACCOUNT, request, true,
            SetupUserAccountResponse.PARSER,
            new ProtoResponseHandler<SetupUserAccountResponse>() {
              @Override
              public void onCancel() {
                Log.e(getTag(), "Failed to setup user account.");
                // A cancelled request fails at once, without using a retry.
                handleSetupAccountError();
              }

              @Override
              public void onError(ResponseWrapper.ErrorCode errorCode) {
                // Only network errors are retried. With the count at 2, one more retry runs and
                // raises it to 3; the next network error then fails.
                if (errorCode == ResponseWrapper.ErrorCode.NETWORK_ERROR
                    && setupUserAccountRetryCount < MAX_RETRY_COUNT) {
                  setupUserAccountRetryCount++;
                  Log.e(getTag(), "No response from server on attempt: "
                      + setupUserAccountRetryCount + "; trying again.");
                  setupUserAccount(btDeviceForPair);
                } else {
                  Log.e(getTag(), "Failed to setup user account.");
                  handleSetupAccountError();
                }
              }

              @Override
              public void onSuccess(SetupUserAccountResponse responseProto) {
                onAccountSetupSucceeded(
                    responseProto.getDisplayName(), responseProto.getPhotoUrl(), btDeviceForPair);
              }
            });
      }
    } .execute();
  }

  private void onAccountSetupSucceeded(final String displayName, String photoUrl,
      final String btDeviceForPair) {
    // Called on every arrival, including repeats that stop at the guard below.
    SetupApplication.from(this).onSetupFinish();

    if (setupSucceeded) {
      // Setup may be reached more than once; only run the remaining work once.
      Log.d(getTag(), "Setup has succeeded. Waiting for the remaining stuffs to executed.");
      return;
    }

    final AuthUtils authUtils = new AuthUtils(this);

    // The profile image is prepared only when the server supplied a photo URL; the skip path never
    // does.
    if (photoUrl != null) {
      SetupApplication.from(this).prepareProfileImage(photoUrl);
    }

    // Set before the work is handed off, so a second arrival returns at the guard even while the
    // finishing runnable is still queued.
    setupSucceeded = true;

    // Runs off the main thread in this order: device admin, settings restore, Bluetooth name,
    // provisioned flag, disabling setup, then the success dialog on the main thread.
    final Runnable finishSetupRunnable = new Runnable() {
      @Override
      public void run() {
        DevicePolicyManager dpm =
            (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName who = new ComponentName(
            "com.google.glass.deviceadmin",
            "com.google.glass.deviceadmin.GlassDeviceAdminReceiver");
        HiddenApiHelper.setActiveAdmin(dpm, who, true);

        // Restore settings for the user's Google account.
        SettingsRestoreHelper.restoreSettings(SetupActivity.this, authUtils.getGoogleAccount());

        updateBluetoothDeviceName(displayName);

        Log.d(getTag(), "Marking Glass as provisioned.");
        // This is the flag isDeviceSetup checks, so a later onResume takes the already-set-up
        // path.
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);

        // DONT_KILL_APP keeps this process alive to show the success dialog after the component is
        // disabled.
        disableSetup();

        MainThreadExecutorManager.getMainThreadExecutor().execute(
            new Runnable() {
              @Override
              public void run() {
                // The secondary message is the account name from AccountManager, while the display
                // name goes into the Bluetooth name and the post-setup intent.
                showMessage(
                    new MessageDialog.Builder(SetupActivity.this)
                        .setMessage(R.string.sign_in_succeeded)
                        .setSecondaryMessage(authUtils.getGoogleAccount().name)
                        .setIcon(R.drawable.ic_done_large)
                        .setSound(SoundManager.SoundId.SUCCESS, getSoundManager())
                        .setKeepScreenOn(true)
                        .setExpanded(true)
                        .setListener(new MessageDialog.SimpleListener() {
                          @Override
                          public void onDone() {
                            Intent postSetupIntent = new Intent();
                            postSetupIntent.setClass(SetupActivity.this, PostSetupActivity.class);
                            // The pairing extra is added only when present; display_name is always
                            // added.
                            if (btDeviceForPair != null) {
                              postSetupIntent.putExtra(
                                  "bt_device_for_pair", btDeviceForPair);
                            }
                            postSetupIntent.putExtra(
                                "display_name", displayName);
                            startActivity(postSetupIntent);
                            // Finishing after starting PostSetupActivity removes this activity
                            // from the back stack.
                            finish();
                          }
                        })
                        .build());

                // Broadcast intent notifying anyone that setup has finished.
                sendBroadcast(new Intent("com.google.glass.setup.ACTION_SETUP_COMPLETE"));
              }
            });
      }
    };
    AsyncTask.execute(finishSetupRunnable);
  }


  private void updateBluetoothDeviceName(String displayName) {
    Resources resources = getResources();
    // The resource is formatted with the display name; on the skip path that is
    // ACCOUNT_SETUP_SKIPPED_DISPLAY_NAME.
    String bluetoothName = resources.getString(R.string.bluetooth_device_name, displayName);
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // The outcome is only logged; a failed rename does not stop setup.
    boolean success = btAdapter.setName(bluetoothName);
    Log.d(getTag(), "Renaming Bluetooth device name to " + bluetoothName
        + ", success? " + success);
  }


  @Override
  protected boolean shouldAllowHorizontalTugging() {
    return true;
  }

  @Override
  protected boolean shouldAllowCameraButton() {
    return false;
  }

  private void setVolumeToMax() {
    Log.d(getTag(), "Setting all stream volume to max value");
    int[] streams = {
        AudioManager.STREAM_ALARM,
        AudioManager.STREAM_DTMF,
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_RING,
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_VOICE_CALL
    };
    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Each stream is set to its own maximum index, and flags of 0 show no volume UI while doing
    // so.
    for (int streamId : streams) {
      int maxIndex = audioManager.getStreamMaxVolume(streamId);
      audioManager.setStreamVolume(streamId, maxIndex, 0);
    }
  }

  /**
   * Ends the user action opened in onConfirm before showing the scanner's error text.
   */
  private void showError(String errorMessage) {
    SetupApplication.from(this).onUserActionEnd();

    Log.w(getTag(), "Showing error: " + errorMessage);
    showMessage(errorMessage);
  }

  private void handleSetupAccountError() {
    // Posting to the main-thread handler starts the failure dialog and reboot sequence on the main
    // thread, whichever thread delivered the error.
    handler.post(new AccountSetupFailedRunnable(this));
  }

  /**
   * Safe to call from any thread, since the dialog is built on the main-thread executor.
   */
  private void showErrorDialog(final int errorTipsStringId) {
    MainThreadExecutorManager.getMainThreadExecutor().execute(
        new Runnable() {
          @Override
          public void run() {
            SetupApplication.from(SetupActivity.this).onUserActionEnd();

            showMessage(
                new MessageDialog.Builder(SetupActivity.this)
                    .setMessage(R.string.sign_in_failed)
                    .setSecondaryMessage(errorTipsStringId)
                    .setIcon(R.drawable.ic_warning_large)
                    .setSound(SoundManager.SoundId.ERROR, getSoundManager())
                    .setAutoHide(false)
                    .setKeepScreenOn(true)
                    .setExpanded(true)
                    .setHandleConfirm(true)
                    .setListener(new MessageDialog.SimpleListener() {
                      @Override
                      public void onDone() {
                        if (!isMessageShowing()) {
                          getContentView().setVisibility(View.VISIBLE);
                        }
                      }

                      @Override
                      public boolean onConfirmed() {
                        onConfirm();
                        return true;
                      }
                    })
                    .build());
            getContentView().setVisibility(View.GONE);
          }
        });
  }

  /**
   * Disables the setup component named by SetupHelper, which the rest of the setup flow no longer
   * needs once the device is provisioned.
   */
  private void disableSetup() {
    Log.d(getTag(), "Disabling Setup.");
    packageManager.setComponentEnabledSetting(
        SetupHelper.SETUP_COMPONENT_NAME,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }

  @Override
  protected boolean shouldHideMessageDialogOnPause() {
    return false;
  }


  /**
   * Reads the scan or intent extras by fixed keys; a missing key yields null, and an unrecognized
   * encryption name is logged and leaves encryption null.
   */
  private class LoginFieldsHelper {
    public final WifiHelper.Encryption encryption;
    public final String psk;
    public final String ssid;
    public final String username;
    public final String password;
    public final String token;
    public final String btDeviceForPair;

    public LoginFieldsHelper(Bundle extras) {
      ssid = extras.getString("ssid");
      WifiHelper.Encryption encryptionType = null;
      try {
        encryptionType =
            WifiHelper.Encryption.valueOf(
                extras.getString("encryption"));
      } catch (IllegalArgumentException e) {
        Log.e(getTag(), "Could not parse encryption value.", e);
      }
      encryption = encryptionType;
      psk = extras.getString("psk");
      username = extras.getString("username");
      password = extras.getString("password");
      token = extras.getString("token");
      btDeviceForPair = extras.getString("bt_device_for_pair");
    }
  }
}
