package com.google.glass.hidden;

import android.bluetooth.BluetoothDevice;

import com.google.glass.util.HiddenApiHelper;

/**
 * Reaches the hidden calls of {@link BluetoothDevice} by reflection.
 */
public final class HiddenBluetoothDevice {
  private HiddenBluetoothDevice() {}

  /**
   * Starts pairing with the device.
   *
   * @return false if pairing could not start or the platform lacks the call
   */
  public static boolean createBond(BluetoothDevice device) {
    return Boolean.TRUE.equals(HiddenApiHelper.invoke(device, "createBond"));
  }
}
