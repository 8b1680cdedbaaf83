package com.novell.xsl.result;

import org.w3c.dom.Document;

/**
 * A simple interface for a DOM ResultHandler.
 */
public interface DOMResult
{
	/**
	 * A method to retrieve the Document associated with the DOM output. Used
	 * to retreive the resulting DOM document after it has been output from the
	 * Processor.
	 *
	 * @return The Document associated with the DOM output
	 */
	public Document getDocument();
}
