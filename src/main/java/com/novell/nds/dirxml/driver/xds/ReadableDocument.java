package com.novell.nds.dirxml.driver.xds;

/**
 * A document parsed from XML.
 */
public interface ReadableDocument extends XDSDocument {

	DTDVersion getDTDVersion();

	/**
	 * Read from the parsed XML; writeable documents append a source element instead.
	 */
	XDSSourceElement extractSourceElement();
}
