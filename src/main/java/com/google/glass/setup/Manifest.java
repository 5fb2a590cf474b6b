package com.google.glass.setup;

/**
 * Holds the shutdown permission name as a constant for code in this package.
 */
public final class Manifest {
  public static final class permission {
    public static final String SHUTDOWN =
        "com.google.glass.setup.permission.SHUTDOWN";
  }
}
