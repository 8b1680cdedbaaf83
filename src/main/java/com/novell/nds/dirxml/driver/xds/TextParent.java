package com.novell.nds.dirxml.driver.xds;

/**
 * An element holding text.
 */
public interface TextParent extends XDSElement {

	/**
	 * Parameter treats a null result as no value for that element.
	 */
	String extractText();
}
