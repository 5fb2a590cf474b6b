package com.google.glass.setup;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.glass.app.GlassApplication;
import com.google.glass.util.DeferredContentLoader;
import com.google.glass.util.ImageProxyBitmapLoadingTask;
import com.google.googlex.glass.common.proto.ImageDownloadRequest;

/**
 * Application of the setup process. Keeps the user's profile photo, which the
 * {@link PostSetupActivity} uses as background image, and the {@link ShutdownHandler}.
 */
public class SetupApplication extends GlassApplication {
  /**
   * Stays null until the asynchronous download in prepareProfileImage delivers a bitmap.
   */
  private Bitmap profileImage;
  private ShutdownHandler shutdownHandler;

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here, so the shutdown-related methods below work only after onCreate.
    shutdownHandler = new ShutdownHandler(this);
  }

  /**
   * Downloads user's profile photo and caches the result as bitmap.
   */
  public void prepareProfileImage(String photoUrl) {
    ImageProxyBitmapLoadingTask loadingTask = new ImageProxyBitmapLoadingTask( //
        this, // context
        photoUrl, // photoUrl
        getScreenWidthPixels(), // desired width, pixel
        getScreenHeightPixels(), // desired height, pixel
        ImageDownloadRequest.CropType.SMART_CROP) {

      @Override
      protected void prepareContent() {}

      @Override
      protected void bindContent(Bitmap content) {
        profileImage = content;
      }
    };
    // Returns before the image arrives. getProfilePhoto returns null until bindContent runs.
    DeferredContentLoader.load(loadingTask);
  }

  /**
   * Notifies the shutdown handler that there is an on-going user action.
   */
  public void onUserActionStart() {
    shutdownHandler.markActive();
  }

  /**
   * Notifies the shutdown handler to finish an ongoing user action.
   */
  public void onUserActionEnd() {
    shutdownHandler.markInactive();
  }

  /**
   * Mostly Activity-level declarations that tells the {@link ShutdownHandler} the duty of the setup
   * UI has started.
   */
  public void onSetupStart() {
    shutdownHandler.enable();
  }

  /**
   * Mostly Activity-level declarations that tells the {@link ShutdownHandler} the duty of the setup
   * UI has finished.
   */
  public void onSetupFinish() {
    shutdownHandler.disable();
  }

  /**
   * @return The {@link SetupApplication} object associated with the provided context.
   */
  public static SetupApplication from(Context context) {
    Context appContext = context.getApplicationContext();
    if (!(appContext instanceof SetupApplication)) {
      throw new IllegalArgumentException(
          "The context must be a child of the HomeApplication context.");
    }
    return (SetupApplication) appContext;
  }

  /**
   * @return The cached copy of users' profile image.
   */
  public Bitmap getProfilePhoto() {
    return profileImage;
  }
}
