/*
 * Checks that the profile photo the application prepares after an account setup is scaled to the
 * screen's exact size. It signs in through the dispatcher test helper and sends a
 * SETUP_USER_ACCOUNT request to a local server. From the success callback it asks the application
 * to prepare the image from the returned photo URL, then polls until the photo is available.
 */
package com.google.glass.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.google.glass.net.ProtoRequestDispatcherTest;
import com.google.glass.net.ProtoResponseHandler;
import com.google.glass.net.ServerConstants;
import com.google.glass.stubs.SetupServer;
import com.google.googlex.glass.common.proto.ResponseWrapper;
import com.google.googlex.glass.common.proto.SetupUserAccountRequest;
import com.google.googlex.glass.common.proto.SetupUserAccountResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupApplicationTest {
  @Test
  public void prepareProfileImage_keepsPhotoAtScreenSize() throws Exception {
    SetupApplication app = (SetupApplication) RuntimeEnvironment.getApplication();
    SetupServer server = SetupServer.start();
    // The server is stopped in finally, so a failed wait does not leave it running.
    try {
      Settings.Global.putString(
          app.getContentResolver(), ServerConstants.SERVER_URL_SETTING, server.baseUrl());
      ProtoRequestDispatcherTest.signIn(app, "sam.rivera@example.com");
      app.getRequestDispatcher().dispatch(ServerConstants.Action.SETUP_USER_ACCOUNT,
          SetupUserAccountRequest.newBuilder().setDeviceId("device-7").build(), true,
          SetupUserAccountResponse.PARSER, new ProtoResponseHandler<SetupUserAccountResponse>() {
            @Override
            public void onSuccess(SetupUserAccountResponse response) {
              app.prepareProfileImage(response.getPhotoUrl());
            }

            @Override
            public void onError(ResponseWrapper.ErrorCode errorCode) {}

            @Override
            public void onCancel() {}
          });
      // Polls at most 500 times, sleeping 10 ms and running the main looper on each pass, about
      // five seconds in all. The response and photo need real time as well as main-looper turns
      // before getProfilePhoto returns non-null.
      for (int i = 0; i < 500 && app.getProfilePhoto() == null; i++) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
      }
    } finally {
      server.stop();
    }

    Bitmap photo = app.getProfilePhoto();
    // Width and height must each equal the screen's pixel size exactly.
    assertEquals(app.getScreenWidthPixels(), photo.getWidth());
    assertEquals(app.getScreenHeightPixels(), photo.getHeight());
  }
}
