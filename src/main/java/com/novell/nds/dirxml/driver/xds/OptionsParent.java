package com.novell.nds.dirxml.driver.xds;

import java.util.List;

/**
 * An options element (driver, publisher or subscriber options).
 */
public interface OptionsParent extends ParamParent {

	List extractInstanceElements();
}
