/*
 * Declares a checked IOException subtype, created with or without a detail message.
 */
package com.novell.nds.dirxml.engine;

import java.io.IOException;

@SuppressWarnings("serial")
class EmptyStreamAttributeException extends IOException
{
	EmptyStreamAttributeException()
	{
		super();
	}
	
	EmptyStreamAttributeException(String detailMessage)
	{
		super(detailMessage);
	}
}
