package com.novell.nds.dirxml.driver.xds;

/**
 * An element holding driver parameter elements.
 */
public interface ParamParent extends XDSElement {
}
