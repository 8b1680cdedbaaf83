/*
 * Transforms a DOM document into a returned document; may throw any exception.
 */
package com.novell.xsl;

import org.w3c.dom.Document;

public interface XmlHook
{
	public Document processDocument(Document d)
		throws Exception;
}
