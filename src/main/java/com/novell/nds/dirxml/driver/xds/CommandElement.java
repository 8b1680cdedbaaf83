package com.novell.nds.dirxml.driver.xds;

/**
 * An XDS command or event element.
 */
public interface CommandElement extends XDSElement {

	String getEventID();

	void setEventID(String someID);

	String getSrcDN();

	String getQualifiedSrcDN();

	String getSrcEntryID();

	String getClassName();
}
