package com.novell.nds.dirxml.driver.xds;

/**
 * A state element (driver, publisher or subscriber state).
 */
public interface StateParent extends ParamParent {
}
