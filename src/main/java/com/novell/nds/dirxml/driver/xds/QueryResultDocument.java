package com.novell.nds.dirxml.driver.xds;

/**
 * A document answering a query: instances, query tokens and status.
 */
public interface QueryResultDocument extends StatusDocument, ReadableDocument {

	/**
	 * Each call adds one more instance element and returns it.
	 */
	XDSInstanceElement appendInstanceElement();
}
