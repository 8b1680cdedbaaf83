package com.novell.nds.dirxml.engine;

import org.w3c.dom.Document;

/**
* Provides an interface for executing queries against Drivers and Subscribers.
*/
public interface XdsQueryProcessor
{

	/**
	 * Execute a query (a read operation) and return an output document containing
	 * an <nds> structure, with the status and result information.
	 *
	 * @param query - input query document
	 * @return response document with results
	 */
	public Document query(Document query);
}
