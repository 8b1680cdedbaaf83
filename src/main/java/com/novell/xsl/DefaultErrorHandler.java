/*
 * Counts errors and warnings reported through error and warning and, while logging for that kind
 * is on, prints each as a message built from a prologue key, flushing after every line; the
 * no-argument constructor writes to standard error.
 */
package com.novell.xsl;

import java.io.PrintWriter;

public class DefaultErrorHandler implements ErrorHandler
{
	public DefaultErrorHandler()
	{
		createOutput();
	}

	public DefaultErrorHandler(PrintWriter output)
	{
		this.output = output;
	}

	public int getErrorCount()
	{
		return errorCount;
	}

	public int getWarningCount()
	{
		return warningCount;
	}

	public void resetCounts()
	{
		// Only the counters go back to zero; the logging flags keep their settings.
		errorCount = 0;
		warningCount = 0;
	}

	public void setLogErrors(boolean b)
	{
		logErrors = b;
	}

	public void setLogWarnings(boolean b)
	{
		logWarnings = b;
	}

	public void error(String msg)
		throws XSLException
	{
		// The count grows even when logging is off, so it reflects every report.
		errorCount++;
		if (logErrors)
		{
			String message = XSLException.constructMessage(XSLException.ERROR_PROLOGUE, new String[] {msg});
			output.println(message);
			output.flush();
		}
	}

	public void warning(String msg)
	{
		warningCount++;
		if (logWarnings)
		{
			String message = XSLException.constructMessage(XSLException.WARNING_PROLOGUE, new String[] {msg});
			output.println(message);
			output.flush();
		}
	}

	private void createOutput()
	{
		output = new PrintWriter(System.err);
	}

	private PrintWriter output;
	private boolean logErrors = true;
	private boolean logWarnings = true;
	private int errorCount = 0;
	private int warningCount = 0;
}
