package com.novell.xml.xpath;

/**
 * Interface for parsers that handle resetting their expression cache
 * when the function library changes.
 */

public interface XPathResetRegistrar {
    /**
     * Register a listener who needs to know when the expression cache
     * needs to be reset.
     */
    public void registerResetCache(XPathResetCache r);
}
