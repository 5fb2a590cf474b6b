package com.google.glass.logging;

import android.util.Log;

/**
 * Writes user events, with their optional data, to the log.
 */
public class UserEventHelper {
  private static final String TAG = "UserEvent";

  public void log(UserEventAction action) {
    log(action, null);
  }

  public void log(UserEventAction action, String data) {
    Log.i(TAG, data == null ? action.name() : action + " " + data);
  }
}
