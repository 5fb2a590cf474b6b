/*
 * Launches PostSetupActivity with a display name and, optionally, a Bluetooth address to pair.
 * Each test then checks the screen as the user taps or swipes down, or as pairing news arrives.
 * The welcome test loads a profile photo through the application before its second launch. The
 * pairing tests start at the pairing dialog and follow each path that leads to the welcome text.
 */
package com.google.glass.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.glass.net.ServerConstants;
import com.google.glass.stubs.SetupServer;
import com.google.glass.testing.Input;
import com.google.glass.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostSetupActivityTest {
  /**
   * Serves as the pairing extra and as the address for looking up the remote device.
   */
  private static final String PHONE = "00:11:22:33:44:55";

  private static ActivityController<PostSetupActivity> launch(String name, String device) {
    Intent intent = new Intent().putExtra("display_name", name);
    if (device != null) {
      // Bluetooth is enabled only for launches that ask to pair.
      shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
      intent.putExtra("bt_device_for_pair", device);
    }
    // setup takes the activity through create, start and resume before it is returned.
    return Robolectric.buildActivity(PostSetupActivity.class, intent).setup();
  }

  private static String text(PostSetupActivity activity, int id) {
    TextView view = activity.findViewById(id);
    // Gives null for a view that is not visible, so one assertion checks both visibility and text.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void welcome_greetsByNameOverThePhotoAndGoesHomeOnTap() throws Exception {
    // An empty name falls back to friend, and with no photo loaded the overlay stays hidden.
    PostSetupActivity activity = launch("", null).get();
    assertEquals("Welcome, friend", text(activity, R.id.welcome));
    assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());

    SetupServer server = SetupServer.start();
    SetupApplication app = (SetupApplication) RuntimeEnvironment.getApplication();
    Settings.Global.putString(app.getContentResolver(), ServerConstants.SERVER_URL_SETTING,
        server.baseUrl());
    app.prepareProfileImage(server.baseUrl() + "/photos/sam.png");
    MainLooper.idleUntil(() -> app.getProfilePhoto() != null);
    // The second launch runs with the server stopped, so the photo it shows is the one the
    // application already loaded.
    server.stop();
    activity = launch("Ada", null).get();
    assertEquals("Welcome, Ada", text(activity, R.id.welcome));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
    assertTrue(activity.findViewById(R.id.post_setup).getBackground() instanceof BitmapDrawable);
    Input.swipeDown(activity);
    // Swiping down keeps the welcome screen; only a tap leaves it.
    assertFalse(activity.isFinishing());

    Input.tap(activity);
    Intent home = shadowOf(activity).getNextStartedActivity();
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pairing_tapBondsAndShowsTheWaitingCardUntilSwipedOrPaired() {
    ActivityController<PostSetupActivity> controller = launch("Ada", PHONE);
    PostSetupActivity activity = controller.get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Pair with your phone?",
        ((TextView) dialog.findViewById(R.id.label)).getText().toString());
    // The welcome text is hidden while the pairing dialog is up.
    assertEquals(null, text(activity, R.id.welcome));

    BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE);
    // Makes the shadow's createBond succeed, so the tap's bond request leaves the device in
    // BOND_BONDED.
    shadowOf(phone).setCreatedBond(true);
    Input.tap(activity);
    assertFalse(dialog.isShowing());
    assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.bluetooth_device_card).getVisibility());
    assertEquals("Waiting to pair…", text(activity, R.id.bt_headset_connection_state));

    Input.swipeDown(activity);
    // Swiping down replaces the waiting card with the welcome text and does not finish.
    assertEquals(View.GONE, activity.findViewById(R.id.bluetooth_device_card).getVisibility());
    assertEquals("Welcome, Ada", text(activity, R.id.welcome));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void pairing_endsInWelcomeWhenPairingGoesOnElsewhereOrTheDialogCloses() {
    ActivityController<PostSetupActivity> controller = launch("Ada", PHONE);
    PostSetupActivity activity = controller.get();
    Input.tap(activity);
    activity.sendBroadcast(new Intent("com.google.glass.bluetooth.PAIRING_ONGOING"));
    // Idling delivers the queued broadcast before the pause and resume.
    shadowOf(Looper.getMainLooper()).idle();
    controller.pause().resume();
    assertEquals("Welcome, Ada", text(activity, R.id.welcome));

    activity = launch("Ada", PHONE).get();
    // A swipe down on the dialog closes it and shows the welcome text.
    Input.swipeDown(activity);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Welcome, Ada", text(activity, R.id.welcome));
  }
}
