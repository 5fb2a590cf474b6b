package com.google.glass.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.shadows.ShadowDialog;

/**
 * Sends the device's touchpad gestures to the window that has focus: the latest showing dialog,
 * else the activity.
 */
public final class Input {
  private Input() {}

  /** Touchpad tap. */
  public static void tap(Activity activity) {
    press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
  }

  /** Swipe down. */
  public static void swipeDown(Activity activity) {
    press(activity, KeyEvent.KEYCODE_BACK);
  }

  public static void press(Activity activity, int keyCode) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      KeyEvent event = new KeyEvent(action, keyCode);
      if (dialog != null && dialog.isShowing()) {
        dialog.dispatchKeyEvent(event);
      } else {
        activity.dispatchKeyEvent(event);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
