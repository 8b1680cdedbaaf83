package com.novell.nds.dirxml.driver.xds;

/**
 * An options element (driver, publisher or subscriber options).
 */
public interface OptionsParent extends ParamParent {
}
