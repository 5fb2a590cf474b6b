package com.google.glass.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.glass.net.ProtoRequestDispatcher;
import com.google.glass.net.ServerConstants;
import com.google.googlex.glass.common.proto.ImageDownloadRequest;

import java.io.IOException;

/**
 * Loads an image through the server's image proxy, scaled and cropped to the given size. Run it
 * with {@link DeferredContentLoader#load}.
 */
public abstract class ImageProxyBitmapLoadingTask {
  private static final String TAG = "ImageProxyBitmapLoadingTask";

  private final Context context;
  private final ImageDownloadRequest request;

  public ImageProxyBitmapLoadingTask(Context context, String url, int width, int height,
      ImageDownloadRequest.CropType cropType) {
    this.context = context;
    request = ImageDownloadRequest.newBuilder()
        .setUrl(url)
        .setWidth(width)
        .setHeight(height)
        .setCropType(cropType)
        .build();
  }

  /** Runs on the main thread before the load. */
  protected abstract void prepareContent();

  /** Runs on the main thread with the loaded image. */
  protected abstract void bindContent(Bitmap content);

  /** Fetches and decodes the image; null on failure. Runs off the main thread. */
  Bitmap loadContent() {
    try {
      byte[] image = ProtoRequestDispatcher.post(
          context, ServerConstants.Action.IMAGE_PROXY, request.toByteArray(), null);
      return BitmapFactory.decodeByteArray(image, 0, image.length);
    } catch (IOException e) {
      Log.w(TAG, "Could not load " + request.getUrl(), e);
      return null;
    }
  }
}
