/*
 * Application subclass that activities reach with from(context); it holds one user-event helper
 * and one request dispatcher that is created on first use and shared by every caller.
 */
package com.google.glass.app;

import android.app.Application;
import android.content.Context;

import com.google.glass.logging.UserEventHelper;
import com.google.glass.net.ProtoRequestDispatcher;

/**
 * Base application: holds what the activities share.
 */
public class GlassApplication extends Application {
  private ProtoRequestDispatcher requestDispatcher;
  private final UserEventHelper userEventHelper = new UserEventHelper();

  /**
   * @return The {@link GlassApplication} of the provided context.
   */
  public static GlassApplication from(Context context) {
    // This throws ClassCastException if the manifest's application class is not a
    // GlassApplication.
    return (GlassApplication) context.getApplicationContext();
  }

  /**
   * Synchronized so that two threads asking at once still create only one dispatcher.
   */
  public synchronized ProtoRequestDispatcher getRequestDispatcher() {
    if (requestDispatcher == null) {
      requestDispatcher = new ProtoRequestDispatcher(this);
    }
    return requestDispatcher;
  }

  public UserEventHelper getUserEventHelper() {
    return userEventHelper;
  }

  public int getScreenWidthPixels() {
    return getResources().getDisplayMetrics().widthPixels;
  }

  public int getScreenHeightPixels() {
    return getResources().getDisplayMetrics().heightPixels;
  }
}
