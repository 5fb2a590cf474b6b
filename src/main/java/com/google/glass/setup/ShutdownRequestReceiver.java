/*
 * Handles a setup-time force-shutdown broadcast by logging a user event and then starting the
 * platform shutdown request activity, marked as needing no confirmation when the confirm extra key
 * is available.
 */
package com.google.glass.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.glass.logging.UserEventAction;
import com.google.glass.util.HiddenApiHelper;

/**
 * Handles the {@value #ACTION_FORCE_SHUTDOWN} broadcast intent by requesting a device shutdown.
 */
public class ShutdownRequestReceiver extends BroadcastReceiver {
  public static final String ACTION_FORCE_SHUTDOWN =
      "com.google.glass.setup.action.REQUEST_SHUTDOWN";

  private static final String ACTION_REQUEST_SHUTDOWN =
      "android.intent.action.ACTION_REQUEST_SHUTDOWN";
  private static final String TAG = ShutdownRequestReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ACTION_FORCE_SHUTDOWN.equals(intent.getAction())) {
      Log.d(TAG, "Shutting down the device during setup...");
      SetupApplication.from(context).getUserEventHelper().log(
          UserEventAction.SHUTDOWN_IN_SETUP);
      Intent shutdownIntent = new Intent();
      shutdownIntent.setAction(ACTION_REQUEST_SHUTDOWN);

      String intentExtraKeyConfirm = HiddenApiHelper.getIntentExtraKeyConfirm();
      // The confirm extra key is looked up at runtime and may be null, in which case the request
      // is sent without that flag.
      if (intentExtraKeyConfirm != null) {
        shutdownIntent.putExtra(intentExtraKeyConfirm, false);
      }

      // A receiver's context is not an activity, so starting an activity from it needs a new task.
      shutdownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(shutdownIntent);
    }
  }
}
