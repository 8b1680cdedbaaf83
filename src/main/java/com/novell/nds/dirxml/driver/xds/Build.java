package com.novell.nds.dirxml.driver.xds;

/**
 * Holds build information.
 * <p>
 * DEBUG - debug build flag
 * STAMP - the build stamp
 * </p>
 */
class Build {
    /**
     * Compile-time constant, so code guarded by it is kept or dropped at compile time.
     */
    static final boolean DEBUG = true;
    static final String STAMP = "20070620_0505";
}
