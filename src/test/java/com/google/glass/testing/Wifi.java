/*
 * Fakes the device joining a WiFi network. It sets the given SSID as the WifiManager's current
 * connection and broadcasts NETWORK_STATE_CHANGED_ACTION carrying a connected WiFi NetworkInfo. It
 * then runs the main looper so receivers have handled the join before the caller continues.
 */
package com.google.glass.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Simulates the device joining a WiFi network, as the platform announces it.
 */
public final class Wifi {
  private Wifi() {}

  public static void join(Context context, String ssid) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    shadowOf(wifiManager).setConnectionInfo(info);
    NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
    // Receivers run here, so any callbacks triggered by the join have already happened when join
    // returns.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
