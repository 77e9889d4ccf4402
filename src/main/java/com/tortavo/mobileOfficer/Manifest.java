/*
 * Exposes the app-specific C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.tortavo.mobileOfficer;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.tortavo.mobileOfficer.permission.C2D_MESSAGE";
  }
}
