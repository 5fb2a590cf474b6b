/*
 * Holds the setup shutdown permission name as a string constant.
 */
package com.google.glass.common;

public final class Manifest {
  public static final class permission {
    public static final String SHUTDOWN =
        "com.google.glass.setup.permission.SHUTDOWN";
  }
}
