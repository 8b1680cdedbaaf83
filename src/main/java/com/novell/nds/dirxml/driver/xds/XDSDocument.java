package com.novell.nds.dirxml.driver.xds;

/**
 * Common interface of every XDS document.
 */
public interface XDSDocument {
}
