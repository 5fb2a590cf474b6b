/*
 * Drives the last setup screen, which optionally offers Bluetooth pairing and then welcomes the
 * user before going home. The state field decides what each of onResume, onConfirm and onDismiss
 * does. TAP_TO_PAIR shows a confirm dialog. Confirming it starts bonding and shows a waiting card
 * (PAIRING), while skipping it moves to WELCOME. WELCOME shows the user's name and the profile
 * photo cached by SetupApplication, and a tap there launches the home screen. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, moves PAIRING to WELCOME when a
 * pairing-ongoing broadcast arrives.
 */
package com.google.glass.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.glass.app.GlassActivity;
import com.google.glass.hidden.HiddenBluetoothDevice;
import com.google.glass.input.InputListener;
import com.google.glass.sound.SoundManager;
import com.google.glass.util.SafeBroadcastReceiver;
import com.google.glass.widget.MessageDialog;
import com.google.glass.widget.TypophileTextView;

/**
 * Activity shown at the end of device setup to welcome the user to home-screen.
 */
public class PostSetupActivity extends GlassActivity {
  /**
   * The current state of the application.
   */
  enum State {
    TAP_TO_PAIR, PAIRING, WELCOME
  }

  private static final String TAG = PostSetupActivity.class.getSimpleName();

  private TextView welcome;
  private TextView instruction;
  /**
   * onCreate overwrites this with TAP_TO_PAIR when a pairable device is found.
   */
  private State state = State.WELCOME; // start the welcome flow by default.
  /**
   * Null unless the intent named a valid address and the Bluetooth adapter was enabled, and in
   * that case no pairing UI is built.
   */
  private BluetoothDevice device;
  private String displayName;
  private View overlay;
  /**
   * Cached so the profile bitmap is wrapped only once, across repeated welcome-screen displays.
   */
  private BitmapDrawable backgroundDrawable;
  private View bluetoothWaitingScreen;
  /**
   * Kept so a resume while the dialog is still showing does not build a second one.
   */
  private MessageDialog messageDialog;

  private final SafeBroadcastReceiver ongoingPairingListener = new SafeBroadcastReceiver() {
    @Override
    public void onReceiveInternal(Context context, Intent intent) {
      Log.v(TAG, "receive intent " + intent + ", at state = " + state);
      if ("com.google.glass.bluetooth.PAIRING_ONGOING".equals(intent.getAction())
          && state == State.PAIRING) {
        // Only the state changes here; the welcome views appear on the next onResume or on a
        // dismiss.
        state = State.WELCOME;
      }
    }

    @Override
    protected String getTag() {
      return PostSetupActivity.this.getTag() + "/ongoingPairingListener";
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // Registered before the null-intent check, so the unconditional unregister in onDestroy is
    // matched even on the early-exit path.
    ongoingPairingListener.register(this, "com.google.glass.bluetooth.PAIRING_ONGOING");
    // With no intent, the activity goes straight home and never looks up its views.
    if (intent == null) {
      gotoTimeline();
      return;
    }
    // Read the intent for some hints.
    device = getDeviceForPair(intent.getStringExtra("bt_device_for_pair"));
    displayName = getIntent().getStringExtra("display_name");
    // isEmpty covers both a missing extra and an empty string.
    if (TextUtils.isEmpty(displayName)) {
      displayName = getString(R.string.default_user_name);
    }

    // Find views.
    overlay = findViewById(R.id.overlay);
    welcome = (TextView) findViewById(R.id.welcome);
    instruction = (TextView) findViewById(R.id.instruction);

    if (device != null) {
      // Set up the bluetooth pairing waiting screen.
      ViewStub stub = (ViewStub) findViewById(R.id.bluetooth_device_stub);
      // The stub is inflated only here, so bluetoothWaitingScreen stays null without a device, and
      // showWelcomeScreen and setupWaitingScreen check for that.
      stub.inflate();
      bluetoothWaitingScreen = findViewById(R.id.bluetooth_device_card);
      // The card is hidden until the user confirms pairing in the dialog.
      bluetoothWaitingScreen.setVisibility(View.GONE);
      setupWaitingScreen();
      state = State.TAP_TO_PAIR;
    } else {
      state = State.WELCOME;
    }
    // All views start hidden; onResume chooses what to show from the state.
    overlay.setVisibility(View.GONE);
    welcome.setVisibility(View.GONE);
    instruction.setVisibility(View.GONE);
  }

  private void setupWaitingScreen() {
    // No-op when no waiting card was inflated.
    if (bluetoothWaitingScreen != null) {
      ImageView icon = (ImageView) findViewById(R.id.bluetooth_icon);
      TypophileTextView deviceName = (TypophileTextView) findViewById(R.id.bt_device_name);
      TypophileTextView deviceTethered = (TypophileTextView) findViewById(R.id.bt_tethered_state);
      TypophileTextView deviceCompanion = (TypophileTextView) findViewById(R.id.bt_companion_state);
      TypophileTextView pairingDetails = (TypophileTextView) findViewById(R.id.bt_pairing_details);
      TypophileTextView headsetConnectionState =
          (TypophileTextView) findViewById(R.id.bt_headset_connection_state);

      // The card shows only the icon, the Bluetooth label and a yellow waiting-to-pair line, and
      // hides the other status rows.
      icon.setVisibility(View.VISIBLE);
      deviceName.setVisibility(View.VISIBLE);
      headsetConnectionState.setVisibility(View.VISIBLE);
      pairingDetails.setVisibility(View.GONE);
      deviceTethered.setVisibility(View.GONE);
      deviceCompanion.setVisibility(View.GONE);
      icon.setImageResource(R.drawable.ic_bluetooth_off_big);
      deviceName.setText(R.string.bluetooth);
      headsetConnectionState.setText(R.string.bluetooth_waiting_to_pair);
      headsetConnectionState.setTextColor(getResources().getColor(R.color.state_yellow));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.v(TAG, "onResume with state  = " + state);
    if (state == State.TAP_TO_PAIR) {
      // A dialog that is still showing is reused. A dismissed or missing one is rebuilt.
      if (messageDialog == null || !messageDialog.isShowing()) {
        messageDialog = new MessageDialog.Builder(PostSetupActivity.this)//
            .setMessage(R.string.bluetooth_pairing_confirm)//
            .setSecondaryMessage(R.string.bluetooth_tap_to_pair)//
            .setIcon(R.drawable.ic_bluetooth_on_big)//
            .setAutoHide(false)//
            .setKeepScreenOn(true)//
            .setExpanded(true)//
            .setHandleConfirm(true)//
            .setListener(new MessageDialog.SimpleListener() {
              @Override
              public boolean onConfirmed() {
                // State becomes PAIRING before anything else, so a later onDone sees a state other
                // than TAP_TO_PAIR and does not switch to the welcome screen.
                state = State.PAIRING;
                Log.v(TAG, "Users tap to pair and we show the pairing waiting screen.");
                getSoundManager().playSound(SoundManager.SoundId.TAP);
                bluetoothWaitingScreen.setVisibility(View.VISIBLE);
                // Starts bonding through the hidden API. Completion is not awaited here.
                HiddenBluetoothDevice.createBond(device);
                return true;
              }

              @Override
              public void onDone() {
                // This branch runs only when the dialog closes without a confirm.
                if (state == State.TAP_TO_PAIR) {
                  Log.v(TAG, "Users skip the pairing, show the welcome screen");
                  state = State.WELCOME;
                  showWelcomeScreen();
                  device.fetchUuidsWithSdp();
                }
              }
            })//
            .build();
        messageDialog.show();
      }
    } else if (state == State.PAIRING) {
      // Returning to a paused activity mid-pairing re-shows the waiting card.
      bluetoothWaitingScreen.setVisibility(View.VISIBLE);
    } else {
      // Covers WELCOME, including a PAIRING state changed by the broadcast receiver while the
      // activity was paused.
      showWelcomeScreen();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.v(TAG, "onPause with state  = " + state);
  }

  private void showWelcomeScreen() {
    if (bluetoothWaitingScreen != null) {
      bluetoothWaitingScreen.setVisibility(View.GONE);
    }
    welcome.setVisibility(View.VISIBLE);
    instruction.setVisibility(View.VISIBLE);
    // For example, with no display_name extra, the default user name resource fills the
    // placeholder.
    welcome.setText(getString(R.string.welcome_glass_users, displayName));

    // Load users' profile photo.
    if (backgroundDrawable == null) {
      // Returns null until the download started by SetupApplication.prepareProfileImage binds its
      // bitmap. This cast requires the application to be a SetupApplication.
      Bitmap bitmap = ((SetupApplication) getApplication()).getProfilePhoto();
      if (bitmap != null) {
        // Left null when no photo is ready, so the next call retries the load.
        backgroundDrawable = new BitmapDrawable(bitmap);
      }
    }
    if (backgroundDrawable != null) {
      // The darkening overlay appears only behind a photo background.
      overlay.setVisibility(View.VISIBLE);
      findViewById(R.id.post_setup).setBackgroundDrawable(backgroundDrawable);
    } else {
      overlay.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onConfirm() {
    boolean result;
    // Only the welcome state handles a tap, by going home. Other states return false so the tap is
    // not consumed.
    if (state == State.WELCOME) {
      getSoundManager().playSound(SoundManager.SoundId.TAP);
      gotoTimeline();
      result = true;
    } else if (state == State.TAP_TO_PAIR) {
      Log.w(TAG, "onConfirm is called with invalid state " + state);
      result = false;
    } else if (state == State.PAIRING) {
      Log.v(TAG, "Skip onConfirm while waiting to pair");
      // If the waiting screen is visible, just ignore the tap.
      result = false;
    } else {
      Log.w(TAG, "unknown state " + state);
      result = false;
    }
    return result;
  }

  @Override
  protected boolean shouldAllowDismiss() {
    // Dismiss handling is left to the state-dependent onDismiss below.
    return false;
  }

  @Override
  public boolean onDismiss(InputListener.DismissAction action) {
    boolean result;
    // Dismissing the waiting card skips straight to the welcome screen.
    if (state == State.PAIRING) {
      Log.v(TAG, "Dismiss pairing waiting screen by users, show welcome screen.");
      state = State.WELCOME;
      showWelcomeScreen();
      result = true;
    } else if (state == State.TAP_TO_PAIR) {
      Log.w(TAG, "onDismiss is called with invalid state " + state);
      // Do not bypass the super.onDismiss!
      result = super.onDismiss(action);
    } else if (state == State.WELCOME) {
      Log.v(TAG, "Skip onDismiss while in welcome screen. Users should tap to start.");
      // Do not bypass the super.onDismiss.
      result = super.onDismiss(action);
    } else {
      Log.w(TAG, "unknown state " + state);
      // Do not bypass the super.onDismiss.
      result = super.onDismiss(action);
    }
    return result;
  }

  @Override
  protected int provideContentView() {
    return R.layout.post_setup_activity;
  }

  private void gotoTimeline() {
    // The home intent is launched as a new task, and finish() removes this activity so back does
    // not return to it.
    Intent intent = new Intent(Intent.ACTION_MAIN) //
        .addCategory(Intent.CATEGORY_HOME) //
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    startActivity(intent);
    finish();
  }

  /**
   * Returns null for a null address, a missing or disabled adapter, or an address that
   * getRemoteDevice rejects with IllegalArgumentException.
   */
  private BluetoothDevice getDeviceForPair(String deviceForPair) {
    BluetoothDevice result = null;
    if (deviceForPair != null) {
      BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
      if (btAdapter != null && btAdapter.isEnabled()) {
        // Only if the BT adapter is prepared, then we should use the deviceForPair.
        try {
          result = btAdapter.getRemoteDevice(deviceForPair);
        } catch (IllegalArgumentException e) {
          Log.w(getTag(), "invalid bt device for pair " + deviceForPair, e);
        }
      } else {
        Log.d(getTag(), "No btDeviceForPair.");
      }
    }
    return result;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Balances the register call in onCreate, which runs on every path through it.
    ongoingPairingListener.unregister(this);
  }

  @Override
  protected boolean shouldAllowHorizontalTugging() {
    // Enables horizontal tugging for this activity.
    return true;
  }
}
