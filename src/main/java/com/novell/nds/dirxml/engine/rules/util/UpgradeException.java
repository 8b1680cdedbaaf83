package com.novell.nds.dirxml.engine.rules.util;

/**
 * A rule or filter in the older format could not be upgraded; the message says why.
 */
public class UpgradeException extends Exception
{
    public UpgradeException(String message)
    {
        // The message alone carries the reason; no cause is attached.
        super(message);
    }
}
