package com.novell.nds.dirxml.engine.gcv;

/**
 * An invalid global configuration value or definition document.
 */
public class GCVException extends Exception
{
	public GCVException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying parse error as the cause.
	 */
	public GCVException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
