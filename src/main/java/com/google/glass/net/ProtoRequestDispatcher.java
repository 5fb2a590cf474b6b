package com.google.glass.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.glass.util.AuthUtils;
import com.google.googlex.glass.common.proto.ResponseWrapper;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends protocol buffer requests to the setup server off the main thread and hands the answers
 * back on the main thread.
 */
public class ProtoRequestDispatcher {
  private static final String TAG = "ProtoRequestDispatcher";

  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /** Requests in flight; guarded by itself. */
  private final Set<Request<?>> pending = new HashSet<>();

  public ProtoRequestDispatcher(Context context) {
    this.context = context;
  }

  /**
   * Posts {@code request} to the action. When {@code authenticated}, the Google account's auth
   * token goes along. The handler gets the payload parsed with {@code parser}, the server's error
   * code, {@code NETWORK_ERROR} on an I/O failure, or {@code onCancel()} after {@link #exit()}.
   */
  public <T> void dispatch(ServerConstants.Action action, MessageLite request,
      boolean authenticated, Parser<T> parser, ProtoResponseHandler<T> handler) {
    Request<T> call = new Request<>(action, request, authenticated, parser, handler);
    synchronized (pending) {
      pending.add(call);
    }
    AsyncTask.THREAD_POOL_EXECUTOR.execute(call);
  }

  /**
   * Cancels the requests in flight: their handlers get {@code onCancel()} instead of the answer.
   * Later requests run as usual.
   */
  public void exit() {
    final List<Request<?>> cancelled;
    synchronized (pending) {
      cancelled = new ArrayList<>(pending);
      pending.clear();
    }
    for (final Request<?> call : cancelled) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          call.handler.onCancel();
        }
      });
    }
  }

  /**
   * Posts {@code body} to the action, with {@code authToken} unless null, and returns the answer.
   */
  public static byte[] post(Context context, ServerConstants.Action action, byte[] body,
      String authToken) throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) ServerConstants.getUrl(context, action).openConnection();
    try {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-protobuf");
      if (authToken != null) {
        connection.setRequestProperty("Authorization", "Bearer " + authToken);
      }
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      try (InputStream in = connection.getInputStream()) {
        return ByteStreams.toByteArray(in);
      }
    } finally {
      connection.disconnect();
    }
  }

  /** Returns the Google account's token, or null when there is no account or no token. */
  private String getAuthToken() throws IOException {
    Account account = new AuthUtils(context).getGoogleAccount();
    if (account == null) {
      return null;
    }
    try {
      return AccountManager.get(context)
          .blockingGetAuthToken(account, ServerConstants.AUTH_TOKEN_TYPE, true);
    } catch (OperationCanceledException | AuthenticatorException e) {
      Log.w(TAG, "No auth token for " + account.name, e);
      return null;
    }
  }

  /** One request: runs on a background thread, answers on the main thread. */
  private class Request<T> implements Runnable {
    private final ServerConstants.Action action;
    private final MessageLite request;
    private final boolean authenticated;
    private final Parser<T> parser;
    private final ProtoResponseHandler<T> handler;
    private T response;
    private ResponseWrapper.ErrorCode errorCode;

    Request(ServerConstants.Action action, MessageLite request, boolean authenticated,
        Parser<T> parser, ProtoResponseHandler<T> handler) {
      this.action = action;
      this.request = request;
      this.authenticated = authenticated;
      this.parser = parser;
      this.handler = handler;
    }

    @Override
    public void run() {
      try {
        ResponseWrapper wrapper = ResponseWrapper.parseFrom(post(context, action,
            request.toByteArray(), authenticated ? getAuthToken() : null));
        errorCode = wrapper.getErrorCode();
        if (errorCode == ResponseWrapper.ErrorCode.OK) {
          response = parser.parseFrom(wrapper.getPayload());
        }
      } catch (IOException e) {
        Log.w(TAG, "Request " + action + " failed", e);
        errorCode = ResponseWrapper.ErrorCode.NETWORK_ERROR;
      }
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (pending) {
            if (!pending.remove(Request.this)) {
              return;
            }
          }
          if (response != null) {
            handler.onSuccess(response);
          } else {
            handler.onError(errorCode);
          }
        }
      });
    }
  }
}
