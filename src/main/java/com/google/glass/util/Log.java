package com.google.glass.util;

import android.os.Build;

/**
 * Logging that keeps personal data out of release builds' logs.
 */
public final class Log {
  private Log() {}

  public static void d(String tag, String message) {
    android.util.Log.d(tag, message);
  }

  public static void e(String tag, String message) {
    android.util.Log.e(tag, message);
  }

  /**
   * Logs a message that holds personal data, except on release ("user") builds.
   */
  public static void logPii(int priority, String tag, String message) {
    if (!"user".equals(Build.TYPE)) {
      android.util.Log.println(priority, tag, message);
    }
  }
}
