/*
 * Non-instantiable helper returning a fixed tap timeout that ignores its configuration argument.
 */
package com.google.glass.hidden;

import android.view.ViewConfiguration;

public final class HiddenViewConfiguration {

  private HiddenViewConfiguration() {
  }

  public static long getDeviceTapTimeout(ViewConfiguration viewConfig) {
    return 65535;
  }

}
