package com.google.glass.util;

import android.os.Looper;

/**
 * Checks that callers keep to the threading and testing rules.
 */
public final class Assert {
  private Assert() {}

  /**
   * Throws unless called on the main (UI) thread.
   */
  public static void assertUiThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Must be called on the UI thread.");
    }
  }

  /**
   * Throws unless running under a test, which is when JUnit is on the class path.
   */
  public static void assertIsTest() {
    try {
      Class.forName("org.junit.Test");
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Must only be called from tests.", e);
    }
  }
}
