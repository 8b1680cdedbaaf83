package com.novell.nds.dirxml.driver.xds;

/**
 * An element with an attr-name attribute.
 */
public interface SomeAttrElement extends XDSElement {
}
