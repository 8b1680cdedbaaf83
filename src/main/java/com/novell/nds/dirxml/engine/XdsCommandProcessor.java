package com.novell.nds.dirxml.engine;

import org.w3c.dom.Document;

/**
* Provides an interface for executing XDS command documents against Drivers
* and Subscribers.
*/

public interface XdsCommandProcessor
{
	/**
	 * Execute the XDS Command document and return an output document
	 * containing an <nds> structure, with the status and result
	 * information contained in it.
	 * 
	 * @param cmd	an XDS command document containing an <nds> structure
	 * @return response document with status and results
	 */
 	 
	public Document execute(Document cmd);
}
