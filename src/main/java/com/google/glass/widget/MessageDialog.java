/*
 * Shows a message screen set up by a Builder. The constructor picks the layout and fills or hides
 * the label, secondary label, icon and progress slider. onStart plays the optional sound and
 * schedules an automatic dismiss, and onKeyDown handles the confirm and back keys. Each dismiss,
 * whether by timer, key or caller, reaches the dismiss listener, which cancels the pending
 * auto-hide and calls onDone. The dialog keeps the Builder and reads its settings from it.
 */
package com.google.glass.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.glass.common.R;
import com.google.glass.sound.SoundManager;

/**
 * A full-screen message with an optional icon, secondary message and progress bar. It hides by
 * itself unless told otherwise; a tap reaches its listener when it handles confirm, and a swipe
 * down closes it when it is dismissable. Keys it does not take go to the activity below.
 */
public class MessageDialog extends Dialog {

  /**
   * Hears what happens to the dialog.
   */
  public interface Listener {
    /**
     * Called on a tap when the dialog handles confirm. Returning true closes the dialog.
     */
    boolean onConfirmed();

    /**
     * Called when a swipe down closes the dialog.
     */
    void onDismissed();

    /**
     * Called each time the dialog closes, however it closes.
     */
    void onDone();
  }

  /**
   * A listener that does nothing; override what you need.
   */
  public static class SimpleListener implements Listener {
    /**
     * Returning false keeps the dialog open after a confirm.
     */
    @Override
    public boolean onConfirmed() {
      return false;
    }

    @Override
    public void onDismissed() {}

    @Override
    public void onDone() {}
  }

  private final Builder params;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Kept as one instance, so the dismiss listener can remove exactly this callback from the
   * handler.
   */
  private final Runnable autoHideRunnable = new Runnable() {
    @Override
    public void run() {
      dismiss();
    }
  };

  private MessageDialog(Builder params) {
    super(params.context);
    this.params = params;
    // The owner is set only for Activity contexts; without an owner, onKeyDown returns false for
    // keys the dialog does not handle.
    if (params.context instanceof Activity) {
      setOwnerActivity((Activity) params.context);
    }
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(params.expanded ? R.layout.message_dialog_expanded : R.layout.message_dialog);
    ((TextView) findViewById(R.id.label)).setText(params.message);
    TextView secondaryLabel = (TextView) findViewById(R.id.secondary_label);
    secondaryLabel.setText(params.secondaryMessage);
    // A null secondary message hides the label; an empty one still shows it.
    secondaryLabel.setVisibility(params.secondaryMessage == null ? View.GONE : View.VISIBLE);
    ImageView icon = (ImageView) findViewById(R.id.icon);
    // Zero, the Builder's default, means no icon was set.
    if (params.iconId != 0) {
      icon.setImageResource(params.iconId);
    } else {
      icon.setVisibility(View.GONE);
    }
    findViewById(R.id.indeterminate_slider)
        .setVisibility(params.showProgress ? View.VISIBLE : View.GONE);
    if (params.keepScreenOn) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // Not cancelable, so the dialog's own cancel handling never closes it; back closes it only
    // through onKeyDown, and only when dismissable.
    setCancelable(false);
    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Stops a dialog that closed early from getting a later dismiss from the timer.
        handler.removeCallbacks(autoHideRunnable);
        MessageDialog.this.params.listener.onDone();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The sound plays on every start, and only when a SoundManager was given.
    if (params.soundManager != null) {
      params.soundManager.playSound(params.soundId);
    }
    if (params.autoHide) {
      // The ERROR sound picks the error duration. Any other sound, or no sound (soundId null,
      // which is not ERROR), picks the success duration.
      int durationId = params.soundId == SoundManager.SoundId.ERROR
          ? R.integer.infos_error_duration_ms : R.integer.infos_success_duration_ms;
      handler.postDelayed(autoHideRunnable, getContext().getResources().getInteger(durationId));
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Confirm is consumed whenever handleConfirm is set, even when the listener returns false and
    // the dialog stays open.
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && params.handleConfirm) {
      if (params.listener.onConfirmed()) {
        dismiss();
      }
      return true;
    }
    // onDismissed runs before dismiss, so it comes before onDone.
    if (keyCode == KeyEvent.KEYCODE_BACK && params.dismissable) {
      params.listener.onDismissed();
      dismiss();
      return true;
    }
    Activity owner = getOwnerActivity();
    return owner != null && owner.onKeyDown(keyCode, event);
  }

  /**
   * Collects what the dialog shows and how it behaves.
   */
  public static class Builder {
    private final Context context;
    private CharSequence message;
    private CharSequence secondaryMessage;
    private int iconId;
    private SoundManager.SoundId soundId;
    private SoundManager soundManager;
    /**
     * Auto-hide and dismissable default to on and the other flags to off. The default listener
     * ignores every event, so listener is non-null unless setListener(null) is called.
     */
    private boolean autoHide = true;
    private boolean keepScreenOn;
    private boolean expanded;
    private boolean handleConfirm;
    private boolean dismissable = true;
    private boolean showProgress;
    private Listener listener = new SimpleListener();

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * Resource-id setters resolve the text right away with the Builder's context.
     */
    public Builder setMessage(int messageId) {
      return setMessage(context.getText(messageId));
    }

    public Builder setMessage(CharSequence message) {
      this.message = message;
      return this;
    }

    public Builder setSecondaryMessage(int messageId) {
      return setSecondaryMessage(context.getText(messageId));
    }

    public Builder setSecondaryMessage(CharSequence message) {
      this.secondaryMessage = message;
      return this;
    }

    public Builder setIcon(int iconId) {
      this.iconId = iconId;
      return this;
    }

    public Builder setSound(SoundManager.SoundId soundId, SoundManager soundManager) {
      this.soundId = soundId;
      this.soundManager = soundManager;
      return this;
    }

    public Builder setAutoHide(boolean autoHide) {
      this.autoHide = autoHide;
      return this;
    }

    public Builder setKeepScreenOn(boolean keepScreenOn) {
      this.keepScreenOn = keepScreenOn;
      return this;
    }

    public Builder setExpanded(boolean expanded) {
      this.expanded = expanded;
      return this;
    }

    public Builder setHandleConfirm(boolean handleConfirm) {
      this.handleConfirm = handleConfirm;
      return this;
    }

    public Builder setDismissable(boolean dismissable) {
      this.dismissable = dismissable;
      return this;
    }

    public Builder setShowProgress(boolean showProgress) {
      this.showProgress = showProgress;
      return this;
    }

    public Builder setListener(Listener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * Each dialog keeps this Builder, so changing it after build alters what onStart and onKeyDown
     * read.
     */
    public MessageDialog build() {
      return new MessageDialog(this);
    }
  }
}
