/*
 * Receives error and warning reports and tracks how many have arrived.
 */
package com.novell.xsl;

public interface ErrorHandler
{
	public int getErrorCount();

	public int getWarningCount();

	public void resetCounts();

	public void error(String message)
		throws XSLException;

	public void warning(String message);
}
