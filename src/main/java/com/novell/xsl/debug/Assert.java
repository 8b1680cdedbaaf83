package com.novell.xsl.debug;

/**
 * Simple assertion facility designed to be stripped from
 * the code in an optimized build.
 */

public final class Assert
{

    /**
     * Flag set to false for release (non-debug) builds.
     * This should allow optimizing compilers to elide
     * assertion calls.
     */
    public static final boolean ENABLED = true;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Assert() {}

    /**
     * Check a condition and throw AssertionException if
     * it is not true.  
     * @param <i>condition</i> a boolean expression that should
     * be true.
     * @param <i>message</i> a message suitable for reporting
     * to the programmer when the condition is false.
     * @exception <i>AssertionException</i> if the condition is false
     */
    public static void assertCondition(boolean condition, String message) {
        // The caller evaluates the condition even when ENABLED is false; only the throw is
        // skipped.
        if (ENABLED && !condition) {
            throw new AssertionException(message);
        }
    }

    /**
     * Throw an AssertionException to indicate that an unexpected
     * state exists.
     * @exception <i>AssertionException</i> always thrown
     */
    public static void assertNotReached() {
        // With ENABLED false this returns normally, so callers cannot rely on it to stop
        // execution.
        if (ENABLED) {
            throw new AssertionException("statement should never have been reached");
        }
    }

}
