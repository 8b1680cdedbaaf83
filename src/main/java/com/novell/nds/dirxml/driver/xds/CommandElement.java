package com.novell.nds.dirxml.driver.xds;

/**
 * An XDS command or event element.
 */
public interface CommandElement extends XDSElement {

	/**
	 * Result documents group their status elements by this same event-id.
	 */
	String getEventID();
}
