/*
 * Callback that takes a DOM node passed to message for output.
 */
package com.novell.xsl;

import org.w3c.dom.Node;

public interface MessageHandler
{
	public void message(Node n);
}
