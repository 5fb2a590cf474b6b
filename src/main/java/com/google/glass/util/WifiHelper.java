/*
 * Joins a WiFi network by adding and enabling a WifiConfiguration, then waits on the main looper
 * for a network-state broadcast showing the device on that SSID, or for a 60-second timeout. One
 * attempt is tracked at a time. connect calls release first, and the receiver and the timeout each
 * call release before reporting, which removes the other one.
 */
package com.google.glass.util;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Joins a WiFi network and reports when the device is connected to it.
 */
public class WifiHelper {
  private static final String TAG = WifiHelper.class.getSimpleName();

  /**
   * How long to wait for the connection before giving up.
   */
  private static final long CONNECTION_TIMEOUT_MS = 60000L;

  /**
   * The network's security.
   */
  public enum Encryption {
    NONE, WEP, WPA
  }

  /**
   * Hears how a connection attempt ends.
   */
  public interface WifiConnectionCallback {
    void onConnected();

    void onConnectionFailed();
  }

  private final Context context;
  private final WifiManager wifiManager;
  /**
   * A main-looper handler, so the timeout runs on the main thread, where a receiver registered
   * without a handler also runs.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private SafeBroadcastReceiver networkStateReceiver;
  private Runnable timeoutRunnable;

  public WifiHelper(Context context) {
    this.context = context;
    this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }

  /**
   * Adds and enables the network, then calls back once connected to it, or on failure. A new call
   * replaces the attempt in progress.
   */
  public void connect(String ssid, Encryption encryption, String psk,
      final WifiConnectionCallback callback) {
    release();
    // The framework keeps SSIDs as quoted strings, so Home becomes "Home", both in the config and
    // when compared with WifiInfo.getSSID.
    final String quotedSsid = quote(ssid);
    // When the device is already on this network, the callback fires at once and no receiver or
    // timeout is set up.
    if (isConnectedTo(quotedSsid)) {
      Log.d(TAG, "Already connected to " + ssid);
      callback.onConnected();
      return;
    }

    WifiConfiguration config = new WifiConfiguration();
    config.SSID = quotedSsid;
    // WPA stores the quoted pre-shared key. NONE and WEP both turn key management off, and WEP
    // also puts the quoted key in slot 0 and allows open and shared authentication.
    if (encryption == Encryption.WPA) {
      config.preSharedKey = quote(psk);
    } else {
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      if (encryption == Encryption.WEP) {
        config.wepKeys[0] = quote(psk);
        config.wepTxKeyIndex = 0;
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
      }
    }
    int networkId = wifiManager.addNetwork(config);
    // addNetwork returns -1 when the network is refused. Passing true to enableNetwork disables
    // the other networks, so the device tries this one.
    if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
      Log.e(TAG, "The network was refused: " + ssid);
      callback.onConnectionFailed();
      return;
    }

    networkStateReceiver = new SafeBroadcastReceiver() {
      @Override
      public void onReceiveInternal(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Also checks the current SSID, since a connected broadcast may be about a different
        // network.
        if (info != null && info.isConnected() && isConnectedTo(quotedSsid)) {
          release();
          callback.onConnected();
        }
      }
    };
    networkStateReceiver.register(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
    timeoutRunnable = new Runnable() {
      @Override
      public void run() {
        Log.e(TAG, "Timed out connecting to the network.");
        release();
        callback.onConnectionFailed();
      }
    };
    handler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT_MS);
  }

  /**
   * Stops listening for the attempt in progress, if any.
   */
  public void release() {
    handler.removeCallbacks(timeoutRunnable);
    if (networkStateReceiver != null) {
      networkStateReceiver.unregister(context);
      networkStateReceiver = null;
    }
  }

  private boolean isConnectedTo(String quotedSsid) {
    WifiInfo info = wifiManager.getConnectionInfo();
    return info != null && quotedSsid.equals(info.getSSID());
  }

  private static String quote(String value) {
    return "\"" + value + "\"";
  }
}
