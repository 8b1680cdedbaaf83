package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;

/**
 * A document built to be sent.
 */
public interface WriteableDocument extends XDSDocument {

	XDSSourceElement appendSourceElement();

	XmlDocument toXML();

	/**
	 * Removes the content of the input or output element, keeping &lt;source&gt;.
	 */
	void empty();

	void validate() throws XDSParseException;
}
