package com.google.glass.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reaches the platform's hidden calls by reflection. Where the platform lacks one, the call is
 * logged and answers null, -1 or false.
 */
public final class HiddenApiHelper {
  private static final String TAG = HiddenApiHelper.class.getSimpleName();

  private static final String GLASS_RESTORE_SET_LISTENER =
      "android.app.backup.GlassRestoreSetListener";

  private HiddenApiHelper() {}

  /**
   * @return The name of the hidden extra that asks the shutdown activity for a confirmation
   */
  public static String getIntentExtraKeyConfirm() {
    try {
      return (String) Intent.class.getField("EXTRA_KEY_CONFIRM").get(null);
    } catch (ReflectiveOperationException e) {
      Log.e(TAG, "No confirm extra: " + e);
      return null;
    }
  }

  /**
   * @return The hidden backup manager service, or null
   */
  public static Object getBackupManager() {
    Object binder = invokeStatic("android.os.ServiceManager", "getService", "backup");
    if (binder == null) {
      Log.e(TAG, "No backup service.");
      return null;
    }
    return invokeStatic("android.app.backup.IBackupManager$Stub", "asInterface", binder);
  }

  public static void setBackupEnabled(Object backupManager, boolean enabled) {
    invoke(backupManager, "setBackupEnabled", enabled);
  }

  public static void selectBackupTransport(Object backupManager, String transport) {
    invoke(backupManager, "selectBackupTransport", transport);
  }

  /**
   * @return The restore session, or null
   */
  public static Object beginRestoreSession(Object backupManager, String packageName,
      String transport) {
    return invoke(backupManager, "beginRestoreSession", packageName, transport);
  }

  /**
   * @return A restore set listener whose calls go to the handler, or null
   */
  public static Object newGlassRestoreSetListenerInstance(InvocationHandler handler) {
    try {
      Class<?> listener = Class.forName(GLASS_RESTORE_SET_LISTENER);
      return Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, handler);
    } catch (ClassNotFoundException e) {
      Log.e(TAG, "No restore set listener: " + e);
      return null;
    }
  }

  public static int getAvailableRestoreSets(Object restoreSession, Object listener) {
    return toInt(invoke(restoreSession, "getAvailableRestoreSets", listener));
  }

  public static int restoreSome(Object restoreSession, Object listener, long token,
      String[] packages) {
    return toInt(invoke(restoreSession, "restoreSome", token, listener, packages));
  }

  public static void endRestoreSession(Object restoreSession) {
    invoke(restoreSession, "endRestoreSession");
  }

  public static boolean reloadSupplicantConfiguration(WifiManager wifiManager) {
    return Boolean.TRUE.equals(invoke(wifiManager, "reloadSupplicantConfiguration"));
  }

  public static void setActiveAdmin(DevicePolicyManager dpm, ComponentName who,
      boolean refreshing) {
    invoke(dpm, "setActiveAdmin", who, refreshing);
  }

  /**
   * Calls the target's public method of that name and number of arguments, whose argument types
   * may be hidden from this code; logs and answers null where there is none.
   */
  public static Object invoke(Object target, String name, Object... args) {
    if (target == null) {
      Log.e(TAG, "No target for " + name + ".");
      return null;
    }
    return call(target.getClass(), target, name, args);
  }

  private static Object invokeStatic(String className, String name, Object arg) {
    try {
      return call(Class.forName(className), null, name, arg);
    } catch (ClassNotFoundException e) {
      Log.e(TAG, "No " + className + ": " + e);
      return null;
    }
  }

  private static Object call(Class<?> type, Object target, String name, Object... args) {
    try {
      for (Method method : type.getMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
          Object result = method.invoke(target, args);
          Log.d(TAG, "Called " + name + ".");
          return result;
        }
      }
      Log.e(TAG, "No method " + name + ".");
    } catch (ReflectiveOperationException | RuntimeException e) {
      Log.e(TAG, "Could not call " + name + ": " + e);
    }
    return null;
  }

  private static int toInt(Object result) {
    return result instanceof Integer ? (Integer) result : -1;
  }
}
