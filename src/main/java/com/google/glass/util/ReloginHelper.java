package com.google.glass.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Handles the item that asks the user to sign in again.
 */
public class ReloginHelper {
  /**
   * Id of the notification that asks the user to sign in again.
   */
  public static final int NOTIFICATION_ID = 1;

  private final Context context;

  public ReloginHelper(Context context) {
    this.context = context;
  }

  /**
   * Hides the relogin item, once the credentials are up to date.
   */
  public void hideActiveItem() {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(NOTIFICATION_ID);
  }
}
