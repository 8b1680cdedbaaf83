package com.novell.nds.dirxml.driver.xds;

import java.util.List;

/**
 * An element holding &lt;value&gt; elements.
 */
public interface ValueElementsParent extends XDSElement {

	/**
	 * The result is a raw List, so callers cast each entry.
	 */
	List extractValueElements();
}
