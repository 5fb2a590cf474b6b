/*
 * Shows a sign-in failure dialog that neither dismiss nor confirm can close, hides the activity's
 * content, and logs the failure. It then asks AuthUtils to delete all accounts. When that
 * finishes, a RebootDelayRunnable waits out the rest of the minimum dialog time, and a
 * RebootRunnable then reboots the device.
 */
package com.google.glass.setup;

import android.view.View;

import com.google.glass.logging.UserEventAction;
import com.google.glass.logging.UserEventHelper;
import com.google.glass.sound.SoundManager;
import com.google.glass.util.AuthUtils;
import com.google.glass.widget.MessageDialog;

/**
 * Reboots the device after showing an error dialog if account setup fails.
 */
class AccountSetupFailedRunnable implements Runnable {

  @Override
  public void run() {
    activity.showMessage(
        new MessageDialog.Builder(activity)
            .setMessage(R.string.sign_in_failed)
            .setSecondaryMessage(R.string.sign_in_failed_rebooting_tips)
            .setIcon(R.drawable.ic_warning_large)
            .setSound(SoundManager.SoundId.ERROR, activity.getSoundManager())
            .setAutoHide(false)
            .setKeepScreenOn(true)
            .setExpanded(true)
            .setHandleConfirm(false)
            .setDismissable(false)
            .build());
    activity.getContentView().setVisibility(View.GONE);

    UserEventHelper userEventHelper = SetupApplication.from(activity).getUserEventHelper();
    userEventHelper.log(UserEventAction.SETUP_ACCOUNT_FAILED);

    // Taken before deletion starts, so the deletion time counts toward the 2000 ms minimum. A 500
    // ms deletion leaves a 1500 ms wait, and a 3000 ms deletion leaves none.
    final long dialogStartTimeMs = System.currentTimeMillis();
    new AuthUtils(activity).deleteAllAccounts(new RebootDelayRunnable(this, dialogStartTimeMs));
  }

  /**
   * Shared with the later runnables, which reach the handler and system services through it.
   */
  final SetupActivity activity;

  AccountSetupFailedRunnable(SetupActivity activity) {
    this.activity = activity;
  }
}
