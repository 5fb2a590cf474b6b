/*
 * Drives BarcodeScanActivity with a camera shadow that keeps the opened camera and can be made to
 * throw on open. feed renders a string as a barcode the size of the preview and sends it as NV21
 * frames through the preview callback, so each test sets what every frame holds.
 */
package com.google.glass.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.glass.testing.Input;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeScanActivityTest.TestCamera.class)
public class BarcodeScanActivityTest {
  /** Short enough for a CODE_128 across the frame. */
  private static final String SETUP_CODE = "ssid=Home&encryption=WPA&psk=pw&username=a%40b.c";

  /** Robolectric's camera, which also keeps the opened camera and can fail to open one. */
  @Implements(Camera.class)
  public static class TestCamera extends ShadowCamera {
    /**
     * Static so feed can reach the camera the activity opened. scan sets broken before each
     * launch, and opened changes on each successful open.
     */
    static Camera opened;
    static boolean broken;

    @Implementation
    protected static Camera open() {
      if (broken) {
        throw new RuntimeException("Camera in use");
      }
      return opened = ShadowCamera.open(0);
    }
  }

  @Test
  public void validQrCode_onEveryFourthFrame_returnsItsFields() throws Exception {
    // Frame count matters here: frames 4 and 8 are decoded but rejected, and the valid QR code is
    // first read on frame 12.
    Activity activity = scan(true);
    feed(4, SETUP_CODE, BarcodeFormat.CODE_128); // Decoded, but not a QR code.
    feed(4, "ssid=Home", BarcodeFormat.QR_CODE); // Decoded, but no encryption nor username.
    feed(3, SETUP_CODE, BarcodeFormat.QR_CODE); // Frames 9 to 11 aren't decoded.
    assertFalse(activity.isFinishing());

    feed(1, SETUP_CODE, BarcodeFormat.QR_CODE);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("Home", result.getStringExtra("ssid"));
    assertEquals("pw", result.getStringExtra("psk"));
    assertEquals("a@b.c", result.getStringExtra("username"));
  }

  @Test
  public void noCodeForTwoMinutes_cancelsWithTimeout() {
    Activity activity = scan(true);
    // Laying out the activity has taken a frame off the clock already.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).minusSeconds(1));
    assertFalse(activity.isFinishing());
    // The last second reaches the two-minute limit, so the activity cancels with the timeout
    // message.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertCanceledWith(activity, R.string.barcode_timeout);
  }

  @Test
  public void cameraFailure_cancelsWithCameraError() {
    Activity activity = scan(false);
    // No scan timeout follows to replace the error.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    assertCanceledWith(activity, R.string.camera_error);
  }

  @Test
  public void swipeDown_cancelsWithoutData() {
    Activity activity = scan(true);
    Input.swipeDown(activity);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertNull(shadowOf(activity).getResultIntent());
  }

  private static Activity scan(boolean cameraWorks) {
    // Must be set before setup, which takes the activity through its start-up callbacks.
    TestCamera.broken = !cameraWorks;
    return Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
  }

  /** Sends the code as NV21 preview frames: luminance rows, then neutral chroma. */
  private static void feed(int frames, String value, BarcodeFormat format) throws Exception {
    // Sized to the preview, so each luminance byte maps to one pixel of the code.
    Camera.Size size = TestCamera.opened.getParameters().getPreviewSize();
    BitMatrix code = new MultiFormatWriter().encode(value, format, size.width, size.height);
    // NV21 is a full luminance plane followed by half as many chroma bytes; a 4 by 2 preview needs
    // 8 plus 4, or 12 bytes.
    byte[] nv21 = new byte[size.width * size.height * 3 / 2];
    // 128 is neutral chroma; the luminance part is overwritten below.
    Arrays.fill(nv21, (byte) 128);
    for (int y = 0; y < size.height; y++) {
      for (int x = 0; x < size.width; x++) {
        // Set modules become black (0) and all others white (255).
        nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
      }
    }
    for (int i = 0; i < frames; i++) {
      shadowOf(TestCamera.opened).invokePreviewCallback(nv21);
    }
  }

  private static void assertCanceledWith(Activity activity, int message) {
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    // The error extra must hold the resolved message string, not the resource id.
    assertEquals(activity.getString(message), shadowOf(activity).getResultIntent()
        .getStringExtra(BarcodeScanActivity.EXTRA_ERROR));
  }
}
