package com.google.glass.net;

import com.google.googlex.glass.common.proto.ResponseWrapper;

/**
 * Receives the outcome of a request of {@link ProtoRequestDispatcher}, on the main thread.
 */
public interface ProtoResponseHandler<T> {
  /** The server answered OK with this response. */
  void onSuccess(T response);

  /** The server answered with an error, or could not be reached ({@code NETWORK_ERROR}). */
  void onError(ResponseWrapper.ErrorCode errorCode);

  /** The dispatcher exited while the request was in flight. */
  void onCancel();
}
