package com.novell.xsl.debug;

/**
 * Indicates a programmer error.
 */
public class AssertionException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it in throws clauses.
     */
    public AssertionException(String message) {
        super(message);
    }
}
