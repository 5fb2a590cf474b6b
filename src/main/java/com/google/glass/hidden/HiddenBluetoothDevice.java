package com.google.glass.hidden;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Reaches the hidden calls of {@link BluetoothDevice} by reflection.
 */
public final class HiddenBluetoothDevice {
  private static final String TAG = HiddenBluetoothDevice.class.getSimpleName();

  private HiddenBluetoothDevice() {}

  /**
   * Starts pairing with the device.
   *
   * @return false if pairing could not start or the platform lacks the call
   */
  public static boolean createBond(BluetoothDevice device) {
    try {
      return (Boolean) BluetoothDevice.class.getMethod("createBond").invoke(device);
    } catch (ReflectiveOperationException | RuntimeException e) {
      Log.e(TAG, "Could not call createBond: " + e);
      return false;
    }
  }
}
