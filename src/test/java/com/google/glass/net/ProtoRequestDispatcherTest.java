/*
 * Tests the request dispatcher against a SetupServer started for each test, whose base URL goes
 * into the global server-URL setting. Each request's handler adds its outcome (response, error
 * code or the string cancel) to one shared list. awaitResults pumps the main looper until enough
 * outcomes arrive, so assertions read them in arrival order.
 */
package com.google.glass.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.glass.app.GlassApplication;
import com.google.glass.stubs.SetupServer;
import com.google.googlex.glass.common.proto.ResponseWrapper.ErrorCode;
import com.google.googlex.glass.common.proto.SetupUserAccountRequest;
import com.google.googlex.glass.common.proto.SetupUserAccountResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtoRequestDispatcherTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ProtoRequestDispatcher dispatcher =
      GlassApplication.from(context).getRequestDispatcher();
  private final List<Object> results = new ArrayList<>();
  private SetupServer server;

  @Before
  public void setUp() throws Exception {
    // Started before the setting is written, so its base URL is known; tearDown stops it.
    server = SetupServer.start();
    Settings.Global.putString(
        context.getContentResolver(), ServerConstants.SERVER_URL_SETTING, server.baseUrl());
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Signs in through the sign-in stand-in, as SetupActivity does. */
  public static void signIn(Context context, String name) throws Exception {
    Bundle options = new Bundle();
    options.putString("username", name);
    options.putString("password", "code:42");
    // getResult blocks until the account manager has finished adding the account.
    AccountManager.get(context)
        .addAccount("com.google", null, null, options, null, null, null)
        .getResult();
  }

  /** Sends SETUP_USER_ACCOUNT; the handler adds the response, error code or "cancel". */
  private void setupUserAccount(boolean authenticated) {
    dispatcher.dispatch(ServerConstants.Action.SETUP_USER_ACCOUNT,
        SetupUserAccountRequest.newBuilder().setDeviceId("device-7").build(), authenticated,
        SetupUserAccountResponse.PARSER, new ProtoResponseHandler<SetupUserAccountResponse>() {
          @Override
          public void onSuccess(SetupUserAccountResponse response) {
            results.add(response);
          }

          @Override
          public void onError(ErrorCode errorCode) {
            results.add(errorCode);
          }

          @Override
          public void onCancel() {
            results.add("cancel");
          }
        });
  }

  /** Runs the main looper until there are {@code count} results. */
  private List<Object> awaitResults(int count) throws InterruptedException {
    // At most 500 rounds of 10 ms, about five seconds, then returns whatever has arrived. Idling
    // the main looper runs the handler callbacks posted to it.
    for (int i = 0; i < 500 && results.size() < count; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return results;
  }

  @Test
  public void knownAccount_getsDisplayNameAndPhoto() throws Exception {
    signIn(context, "sam.rivera@example.com");
    setupUserAccount(true);

    SetupUserAccountResponse response = (SetupUserAccountResponse) awaitResults(1).get(0);
    assertEquals("Sam Rivera", response.getDisplayName());
    assertEquals(server.baseUrl() + "/photos/sam.png", response.getPhotoUrl());
    // The server recorded this request's device id exactly once.
    assertEquals(Arrays.asList("device-7"), server.deviceIds());
  }

  @Test
  public void noAuthOrUnknownAccount_getsServerErrorCode() throws Exception {
    signIn(context, "stranger@example.com");
    setupUserAccount(false);
    // Waiting for the first outcome keeps the two error codes in the order the requests were sent.
    awaitResults(1);
    setupUserAccount(true);

    assertEquals(Arrays.asList(ErrorCode.NO_AUTH, ErrorCode.UNKNOWN_ACCOUNT), awaitResults(2));
    // Neither failed request got a device id recorded.
    assertEquals(0, server.deviceIds().size());
  }

  @Test
  public void unreachableServer_isNetworkError() throws Exception {
    // With the server stopped before the request is sent, the connection fails.
    server.stop();
    setupUserAccount(false);

    assertEquals(Arrays.asList(ErrorCode.NETWORK_ERROR), awaitResults(1));
  }

  @Test
  public void exit_cancelsRequestsInFlightOnly() throws Exception {
    signIn(context, "sam.rivera@example.com");
    setupUserAccount(false);
    // Called between the two dispatches, so only the first request is in flight to be cancelled;
    // the later one still succeeds.
    dispatcher.exit();
    setupUserAccount(true);

    awaitResults(2);
    assertEquals("cancel", results.get(0));
    assertTrue(results.get(1) instanceof SetupUserAccountResponse);
  }
}
