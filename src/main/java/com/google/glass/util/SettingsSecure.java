/*
 * Reads string values from Settings.Secure through the ContentResolver given at construction; a
 * name with no value gives null.
 */
package com.google.glass.util;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Reads the secure system settings.
 */
public class SettingsSecure {
  private final ContentResolver resolver;

  public SettingsSecure(ContentResolver resolver) {
    this.resolver = resolver;
  }

  public String getString(String name) {
    return Settings.Secure.getString(resolver, name);
  }
}
