/*
 * Tests WifiHelper.connect and its callback. Success is reported once, and only when the platform
 * announces the requested SSID. Failure is reported after a 60-second timeout, or straight away
 * when the network cannot be added. Outcomes are appended to a list so that both the order and the
 * number of callbacks can be checked.
 */
package com.google.glass.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.glass.testing.Wifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {
  /**
   * Every callback appends its outcome here, in order.
   */
  private final List<String> outcomes = new ArrayList<>();
  private final WifiHelper.WifiConnectionCallback callback =
      new WifiHelper.WifiConnectionCallback() {
        @Override
        public void onConnected() {
          outcomes.add("connected");
        }

        @Override
        public void onConnectionFailed() {
          outcomes.add("failed");
        }
      };
  private Context context;
  private WifiManager wifiManager;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }

  @Test
  public void connect_reportsConnectedOnlyForItsOwnNetwork() {
    new WifiHelper(context).connect("Home", WifiHelper.Encryption.WPA, "secret", callback);
    // The WPA key is stored wrapped in double quotes.
    assertEquals("\"secret\"", wifiManager.getConfiguredNetworks().get(0).preSharedKey);

    // A join to another SSID gives no outcome, and two joins to Home give only one connected.
    Wifi.join(context, "Neighbour");
    assertEquals(0, outcomes.size());
    Wifi.join(context, "Home");
    Wifi.join(context, "Home");
    assertEquals(List.of("connected"), outcomes);

    // Connecting to the network that is already joined reports connected at once, without any new
    // broadcast.
    new WifiHelper(context).connect("Home", WifiHelper.Encryption.NONE, null, callback);
    assertEquals(List.of("connected", "connected"), outcomes);
  }

  @Test
  public void connect_failsOnATimeoutOrARefusedNetwork() {
    new WifiHelper(context).connect("Home", WifiHelper.Encryption.WPA, "secret", callback);
    // 59 seconds pass with no outcome, and the 60th second brings failed.
    shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
    assertEquals(0, outcomes.size());
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    assertEquals(List.of("failed"), outcomes);

    // When the network cannot be added, failed is reported during the connect call itself.
    shadowOf(wifiManager).setAddNetworkFailure();
    new WifiHelper(context).connect("Home", WifiHelper.Encryption.WPA, "secret", callback);
    assertEquals(List.of("failed", "failed"), outcomes);
  }
}
