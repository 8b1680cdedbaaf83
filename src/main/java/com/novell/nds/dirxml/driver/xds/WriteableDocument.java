package com.novell.nds.dirxml.driver.xds;

/**
 * A document built to be sent.
 */
public interface WriteableDocument extends XDSDocument {

	/**
	 * Adds a source element to a document being built.
	 */
	XDSSourceElement appendSourceElement();

	/**
	 * Removes the content of the input or output element, keeping &lt;source&gt;.
	 */
	void empty();
}
