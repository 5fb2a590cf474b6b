/*
 * Activities built on this class supply a layout through provideContentView, which onCreate
 * inflates after creating a SoundManager and registering a screen-off receiver that onDestroy
 * unregisters. onKeyDown turns touchpad keys into onConfirm and onDismiss calls, swallows the
 * camera key, and makes the content spring sideways, each governed by the overridable should*
 * hooks. One dialog at a time is tracked in messageDialog: showMessage replaces it, and onPause
 * may dismiss it.
 */
package com.google.glass.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.glass.input.InputListener;
import com.google.glass.logging.UserEventAction;
import com.google.glass.sound.SoundManager;
import com.google.glass.util.SafeBroadcastReceiver;
import com.google.glass.widget.MessageDialog;

/**
 * Base activity: shows the content view that the subclass provides, turns the touchpad's keys
 * into {@link InputListener} calls and shows {@link MessageDialog}s over the content.
 */
public abstract class GlassActivity extends Activity implements InputListener {
  /**
   * How far, in pixels, the content moves on a sideways swipe before it springs back.
   */
  private static final float TUG_DISTANCE_PX = 20f;
  /**
   * Each half of a tug takes this long, so out and back lasts 200 ms in total.
   */
  private static final long TUG_DURATION_MS = 100L;

  private SoundManager soundManager;
  private MessageDialog messageDialog;

  /**
   * The tag appends to the activity's own tag, so a subclass named Foo logs as
   * Foo/screenOffReceiver.
   */
  private final SafeBroadcastReceiver screenOffReceiver = new SafeBroadcastReceiver() {
    @Override
    public void onReceiveInternal(Context context, Intent intent) {
      if (shouldScreenOffFinish()) {
        finish();
      }
    }

    @Override
    protected String getTag() {
      return GlassActivity.this.getTag() + "/screenOffReceiver";
    }
  };

  /**
   * @return The layout resource of this activity's content.
   */
  protected abstract int provideContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    soundManager = new SoundManager();
    // Subclasses calling super.onCreate first can use findViewById right afterwards, since the
    // layout is set here.
    setContentView(provideContentView());
    screenOffReceiver.register(this, Intent.ACTION_SCREEN_OFF);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Only the dialog last passed to showMessage is checked, because showMessage already closed
    // any earlier one.
    if (shouldHideMessageDialogOnPause() && isMessageShowing()) {
      messageDialog.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    screenOffReceiver.unregister(this);
    super.onDestroy();
  }

  public View getContentView() {
    // The first child of the framework's content frame is the root inflated from
    // provideContentView; before setContentView the frame is empty and this gives null.
    return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
  }

  protected String getTag() {
    return getClass().getSimpleName();
  }

  public SoundManager getSoundManager() {
    return soundManager;
  }

  protected void logUserEvent(UserEventAction action) {
    logUserEvent(action, null);
  }

  protected void logUserEvent(UserEventAction action, String data) {
    GlassApplication.from(this).getUserEventHelper().log(action, data);
  }

  /**
   * Shows the dialog in place of the one showing, which closes once the new one is up.
   */
  public void showMessage(MessageDialog dialog) {
    MessageDialog previous = messageDialog;
    messageDialog = dialog;
    // The new dialog shows before the old one is dismissed, so something always covers the
    // content; an old dialog that already closed is left alone.
    dialog.show();
    if (previous != null && previous.isShowing()) {
      previous.dismiss();
    }
  }

  /**
   * Shows a plain message that hides by itself.
   */
  public void showMessage(String message) {
    showMessage(new MessageDialog.Builder(this).setMessage(message).build());
  }

  public boolean isMessageShowing() {
    return messageDialog != null && messageDialog.isShowing();
  }

  @Override
  public boolean onConfirm() {
    return false;
  }

  @Override
  public boolean onDismiss(DismissAction dismissAction) {
    // The default of true makes a swipe down finish the activity; subclasses override
    // shouldAllowDismiss to stay open.
    if (shouldAllowDismiss()) {
      finish();
      return true;
    }
    return false;
  }

  protected boolean shouldAllowDismiss() {
    return true;
  }

  protected boolean shouldAllowCameraButton() {
    return true;
  }

  protected boolean shouldAllowHorizontalTugging() {
    return false;
  }

  protected boolean shouldScreenOffFinish() {
    return true;
  }

  protected boolean shouldHideMessageDialogOnPause() {
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
        // The result of onConfirm is ignored; the center key is always consumed.
        onConfirm();
        return true;
      case KeyEvent.KEYCODE_BACK:
        // A swipe down never takes the platform's default back action.
        onDismiss(DismissAction.SWIPE_DOWN);
        return true;
      case KeyEvent.KEYCODE_CAMERA:
        if (!shouldAllowCameraButton()) {
          // Returning true keeps the camera key from the platform; otherwise it falls through to
          // super.
          return true;
        }
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (shouldAllowHorizontalTugging()) {
          // The left key gives +20 px and the right key gives -20 px.
          tug(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? TUG_DISTANCE_PX : -TUG_DISTANCE_PX);
          return true;
        }
        break;
      default:
        break;
    }
    // Keys not consumed above get the Activity's default handling.
    return super.onKeyDown(keyCode, event);
  }

  private void tug(float distancePx) {
    final View content = getContentView();
    // The content slides to distancePx in 100 ms, then the end action slides the same captured
    // view back to 0 in another 100 ms.
    content.animate().translationX(distancePx).setDuration(TUG_DURATION_MS)
        .withEndAction(new Runnable() {
          @Override
          public void run() {
            content.animate().translationX(0).setDuration(TUG_DURATION_MS);
          }
        });
  }
}
