package com.google.glass.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Runs an {@link ImageProxyBitmapLoadingTask}: prepares on the main thread, loads off it and binds
 * the loaded image back on the main thread.
 */
public final class DeferredContentLoader {
  private DeferredContentLoader() {}

  /** Call on the main thread. A failed load binds nothing. */
  public static void load(final ImageProxyBitmapLoadingTask task) {
    task.prepareContent();
    new AsyncTask<Void, Void, Bitmap>() {
      @Override
      protected Bitmap doInBackground(Void... params) {
        return task.loadContent();
      }

      @Override
      protected void onPostExecute(Bitmap content) {
        if (content != null) {
          task.bindContent(content);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
