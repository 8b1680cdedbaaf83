package com.novell.nds.dirxml.driver.xds;

/**
 * An element holding a &lt;password&gt;.
 */
public interface PasswordElementParent extends XDSElement {
}
