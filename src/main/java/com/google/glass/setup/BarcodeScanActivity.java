/*
 * Scans camera frames for a QR code and returns the setup data parsed from it to the calling
 * activity. The scanner is built once per activity instance with a listener, gets its viewfinder
 * in onCreate, and is bound and started in onResume, then stopped and unbound in onPause. An
 * accepted code yields RESULT_OK with the parsed extras. A timeout or camera error yields
 * RESULT_CANCELED with a message under EXTRA_ERROR. Both outcomes finish the activity.
 */
package com.google.glass.setup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;

import com.google.android.libraries.barhopper.Barcode;
import com.google.glass.app.GlassActivity;
import com.google.glass.barcode.BarcodeScanner;
import com.google.glass.logging.UserEventAction;
import com.google.glass.util.SetupHelper;

import java.util.concurrent.TimeUnit;

public class BarcodeScanActivity extends GlassActivity {
  /**
   * Two minutes, which is 120,000,000,000 nanoseconds.
   */
  private static final long BARCODE_SCAN_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(2);

  /**
   * Built at field initialization, so each activity instance owns one scanner and passes itself as
   * the context.
   */
  private final BarcodeScanner barcodeScanner = BarcodeScanner.newBuilder()
      .withCameraFrameModulus(CAMERA_FRAME_MODULUS)
      .withScanTimeoutNanos(BARCODE_SCAN_TIMEOUT_NANOS)
      .build(this, new BarcodeScanner.BarcodeScannerListener() {
        @Override
        public void onError(BarcodeScanner.BarcodeError barcodeError) {
          Intent errorIntent = new Intent();
          // Error types other than TIMEOUT and CAMERA fall to the default branch, so the caller
          // still gets RESULT_CANCELED but with no EXTRA_ERROR extra.
          switch (barcodeError) {
            case TIMEOUT:
              errorIntent.putExtra(EXTRA_ERROR, getString(R.string.barcode_timeout));
              break;
            case CAMERA:
              errorIntent.putExtra(EXTRA_ERROR, getString(R.string.camera_error));
              break;
            default:
              break;
          }
          setResult(RESULT_CANCELED, errorIntent);
          finish();
        }

        @Override
        public boolean onBarcodeScanned(Barcode barcode) {
          // Passes through handleBarcode's result, which is true only when the code was accepted
          // and finish() has been called.
          return handleBarcode(barcode);
        }
      });

  public static final String EXTRA_ERROR = "return_error";

  /**
   * As a static final int with a constant initializer, this is a compile-time constant, so the
   * scanner builder above sees 4 despite being declared earlier.
   */
  private static final int CAMERA_FRAME_MODULUS = 4;

  @Override
  protected int provideContentView() {
    return R.layout.qr_scan;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Bind the viewfinder.
    barcodeScanner.setViewfinder((TextureView) findViewById(R.id.viewfinder));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Bind the camera.
    barcodeScanner.bindCamera();
    barcodeScanner.startScanning();
  }

  @Override
  protected void onPause() {
    // Scanning stops before the camera is unbound, the reverse of the order in onResume.
    barcodeScanner.stopScanning();
    // Unbind the camera.
    barcodeScanner.unbindCamera();
    super.onPause();
  }

  @Override
  protected boolean shouldAllowCameraButton() {
    // Turns off the camera button while the scanner holds the camera.
    return false;
  }

  private boolean handleBarcode(Barcode barcode) {
    boolean result = false;
    String barcodeValue = barcode.rawValue;
    // Format 9 is a QR code.
    if (barcode.format != 9) {
      Log.w(getTag(), "Not a QR code. Format: " + barcode.format + ",  Value: " + barcodeValue);
    } else {
      // Attempt to parse the values from the barcode.
      Bundle barcodeData = SetupHelper.parseBarcodeValue(barcodeValue);
      // A null parse leaves result false and sets no activity result, so the activity stays open.
      if (barcodeData != null) {
        Intent returnIntent = new Intent();
        returnIntent.putExtras(barcodeData);
        setResult(RESULT_OK, returnIntent);

        // The event is logged before finish() so it is recorded while the activity is still live.
        logUserEvent(UserEventAction.SETUP_BARCODE_SCANNED);
        finish();
        result = true;
      }
    }
    return result;
  }
}
