/*
 * Builds a DOMException carrying only a message, with its code fixed at -1.
 */
package com.novell.nds.dirxml.engine.event;

import org.w3c.dom.DOMException;

public class DOMExceptionImpl extends DOMException
{
	public DOMExceptionImpl(String message)
	{
		super((short) -1, message);
	}
}
