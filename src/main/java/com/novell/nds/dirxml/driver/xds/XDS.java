package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.Map;

/**
 * Shared constants of the XDS classes.
 */
final class XDS {

	/**
	 * Shared empty map; a slot holding it is swapped for a real map on first add.
	 */
	static final Map EMPTY_MAP = Collections.EMPTY_MAP;

	/**
	 * Returned by parseChildElement for a child that is skipped and takes no position.
	 */
	static final ElementImpl IGNORE = new ElementImpl();

	/**
	 * Private so that the class only holds shared constants.
	 */
	private XDS() {}
}
