package com.google.glass.barcode;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;

import com.google.android.libraries.barhopper.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Scans barcodes in the camera's preview frames. Every n-th frame is decoded, and each barcode
 * found goes to the listener until the listener takes one or the scan times out.
 */
public class BarcodeScanner {
  private static final String TAG = BarcodeScanner.class.getSimpleName();

  /** The format number of a QR code; other ZXing formats get 100 + their ordinal. */
  private static final int FORMAT_QR_CODE = 9;
  private static final int FORMAT_OTHER_BASE = 100;

  /** Receives what the scanner finds, on the main thread. */
  public interface BarcodeScannerListener {
    void onError(BarcodeError barcodeError);

    /** Returns true to take the barcode, which stops scanning. */
    boolean onBarcodeScanned(Barcode barcode);
  }

  public enum BarcodeError {
    TIMEOUT,
    CAMERA
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /** Collects the scanner's settings. */
  public static class Builder {
    private int cameraFrameModulus = 1;
    private long scanTimeoutNanos;

    private Builder() {}

    /** Decode only every {@code modulus}-th preview frame. */
    public Builder withCameraFrameModulus(int modulus) {
      cameraFrameModulus = modulus;
      return this;
    }

    public Builder withScanTimeoutNanos(long timeoutNanos) {
      scanTimeoutNanos = timeoutNanos;
      return this;
    }

    /**
     * Builds the scanner. The activity may not be attached yet (its field initializers call this),
     * so nothing here touches it.
     */
    public BarcodeScanner build(Activity activity, BarcodeScannerListener listener) {
      return new BarcodeScanner(cameraFrameModulus, scanTimeoutNanos, listener);
    }
  }

  private final int cameraFrameModulus;
  private final long scanTimeoutNanos;
  private final BarcodeScannerListener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final MultiFormatReader reader = new MultiFormatReader();

  private Camera camera;
  private SurfaceTexture previewTexture;
  private Camera.Size previewSize;
  private int frameCount;

  private final Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      Log.w(TAG, "Scan timed out.");
      stopScanning();
      listener.onError(BarcodeError.TIMEOUT);
    }
  };

  private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
      frameCount++;
      if (frameCount % cameraFrameModulus != 0) {
        return;
      }
      Barcode barcode = decode(data);
      if (barcode != null && listener.onBarcodeScanned(barcode)) {
        stopScanning();
      }
    }
  };

  private BarcodeScanner(
      int cameraFrameModulus, long scanTimeoutNanos, BarcodeScannerListener listener) {
    this.cameraFrameModulus = cameraFrameModulus;
    this.scanTimeoutNanos = scanTimeoutNanos;
    this.listener = listener;
  }

  /** Shows the camera preview in the given view once its surface is available. */
  public void setViewfinder(TextureView viewfinder) {
    viewfinder.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        previewTexture = surface;
        setPreviewTexture();
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        previewTexture = null;
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    });
    if (viewfinder.isAvailable()) {
      previewTexture = viewfinder.getSurfaceTexture();
    }
  }

  /** Opens the camera; a failure goes to the listener as {@link BarcodeError#CAMERA}. */
  public void bindCamera() {
    if (camera != null) {
      return;
    }
    try {
      camera = Camera.open();
    } catch (RuntimeException e) {
      Log.e(TAG, "Failed to open the camera.", e);
    }
    if (camera == null) {
      listener.onError(BarcodeError.CAMERA);
      return;
    }
    setPreviewTexture();
  }

  /** Starts the preview, decoding its frames, and the scan timeout. Needs a bound camera. */
  public void startScanning() {
    if (camera == null) {
      return;
    }
    previewSize = camera.getParameters().getPreviewSize();
    frameCount = 0;
    camera.setPreviewCallback(previewCallback);
    camera.startPreview();
    handler.removeCallbacks(timeoutRunnable);
    handler.postDelayed(timeoutRunnable, TimeUnit.NANOSECONDS.toMillis(scanTimeoutNanos));
  }

  public void stopScanning() {
    handler.removeCallbacks(timeoutRunnable);
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
    }
  }

  public void unbindCamera() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  private void setPreviewTexture() {
    if (camera == null || previewTexture == null) {
      return;
    }
    try {
      camera.setPreviewTexture(previewTexture);
    } catch (IOException e) {
      Log.e(TAG, "Failed to set the preview texture.", e);
      listener.onError(BarcodeError.CAMERA);
    }
  }

  /** Decodes an NV21 frame, whose first width × height bytes are the luminance. */
  private Barcode decode(byte[] data) {
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
        previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
    Result result;
    try {
      result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
    } catch (ReaderException e) {
      return null;
    } finally {
      reader.reset();
    }
    BarcodeFormat format = result.getBarcodeFormat();
    return new Barcode(
        format == BarcodeFormat.QR_CODE ? FORMAT_QR_CODE : FORMAT_OTHER_BASE + format.ordinal(),
        result.getText());
  }
}
