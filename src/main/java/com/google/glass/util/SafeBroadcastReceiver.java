/*
 * Wraps a BroadcastReceiver with a registered flag, so register and unregister reach the Context
 * only when the state changes, and a repeated call just logs and returns. Subclasses handle
 * broadcasts in onReceiveInternal, which the final onReceive forwards to.
 */
package com.google.glass.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A receiver that knows whether it is registered, so registering or unregistering it twice is
 * harmless.
 */
public abstract class SafeBroadcastReceiver extends BroadcastReceiver {
  /**
   * Read and written only under this object's lock, in register, unregister and isRegistered.
   */
  private boolean registered;

  public abstract void onReceiveInternal(Context context, Intent intent);

  protected String getTag() {
    return getClass().getSimpleName();
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    onReceiveInternal(context, intent);
  }

  public synchronized void register(Context context, IntentFilter filter) {
    if (registered) {
      Log.d(getTag(), "Already registered.");
      return;
    }
    context.registerReceiver(this, filter);
    registered = true;
  }

  /**
   * Puts every given action into one filter; with no actions it still registers, with a filter
   * that has no actions.
   */
  public void register(Context context, String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    register(context, filter);
  }

  public synchronized void unregister(Context context) {
    if (!registered) {
      Log.d(getTag(), "Not registered.");
      return;
    }
    context.unregisterReceiver(this);
    registered = false;
  }

  public synchronized boolean isRegistered() {
    return registered;
  }
}
