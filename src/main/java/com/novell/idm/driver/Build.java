package com.novell.idm.driver;

// Build stamp and debug switch for the driver shim.
class Build {
  /**
   * Compile-time constants; DEBUG is false, so any branch guarded by it is never taken.
   */
  static final String STAMP = "20050209_0521";
  static final boolean DEBUG = false;
}
