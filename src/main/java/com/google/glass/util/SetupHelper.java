package com.google.glass.util;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

/**
 * Knows the setup component and reads setup codes.
 */
public final class SetupHelper {
  public static final ComponentName SETUP_COMPONENT_NAME = new ComponentName(
      "com.google.glass.setup", "com.google.glass.setup.SetupActivity");

  /**
   * The keys a setup code may hold: the WiFi network, the account and the phone to pair.
   */
  private static final List<String> KEYS = Arrays.asList(
      "ssid", "encryption", "psk", "username", "password", "token", "bt_device_for_pair");

  private SetupHelper() {}

  public static boolean wasSetupFinished(Context context) {
    return Settings.Secure.getInt(context.getContentResolver(),
        Settings.Secure.DEVICE_PROVISIONED, 0) == 1;
  }

  /**
   * Reads a setup code, a query string such as {@code ssid=Home&encryption=WPA&psk=..&username=..
   * &token=..}, into a Bundle of its URL-decoded values.
   *
   * @return null unless the value is of that form and holds an ssid, a known encryption and a
   *     username
   */
  public static Bundle parseBarcodeValue(String value) {
    if (value == null) {
      return null;
    }
    Bundle bundle = new Bundle();
    try {
      for (String pair : value.split("&")) {
        int separator = pair.indexOf('=');
        if (separator <= 0) {
          return null;
        }
        String key = URLDecoder.decode(pair.substring(0, separator), "UTF-8");
        if (KEYS.contains(key)) {
          bundle.putString(key, URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
        }
      }
      WifiHelper.Encryption.valueOf(bundle.getString("encryption", ""));
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return null;
    }
    if (TextUtils.isEmpty(bundle.getString("ssid"))
        || TextUtils.isEmpty(bundle.getString("username"))) {
      return null;
    }
    return bundle;
  }
}
