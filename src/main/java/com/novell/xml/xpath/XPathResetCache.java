package com.novell.xml.xpath;

/**
 * Something that can be registered with an XPath parser so that it
 * can be called to reset any caching of parsed expressions after
 * a function has been added to the library.
 */

public interface XPathResetCache {
    /**
     * clear out any cached expressions
     */
    public void resetCache();
}
