package com.google.glass.logging;

/**
 * User events that the setup app logs.
 */
public enum UserEventAction {
  ACCOUNT_RELOGIN,
  SETUP_ACCOUNT_FAILED,
  SETUP_BARCODE_SCANNED,
  SHUTDOWN_IN_SETUP,
  WIFI_CONNECTED
}
