/*
 * Shares one Executor whose execute posts each Runnable to the main looper's queue, so callers on
 * any thread have work run later on the main thread.
 */
package com.google.glass.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Hands work to the main thread from any thread.
 */
public final class MainThreadExecutorManager {
  private static final Executor MAIN_THREAD_EXECUTOR = new Executor() {
    @Override
    public void execute(Runnable command) {
      new Handler(Looper.getMainLooper()).post(command);
    }
  };

  private MainThreadExecutorManager() {}

  public static Executor getMainThreadExecutor() {
    return MAIN_THREAD_EXECUTOR;
  }
}
