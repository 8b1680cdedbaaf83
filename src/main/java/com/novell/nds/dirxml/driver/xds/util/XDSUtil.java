package com.novell.nds.dirxml.driver.xds.util;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.xds.StatusDocument;
import com.novell.nds.dirxml.driver.xds.XDSException;
import com.novell.nds.dirxml.driver.xds.XDSStatusElement;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 Static helpers for drivers: status elements, stack traces, DN parts and
 argument checks.
 */
public final class XDSUtil
{
	/**
	 * Slash-form DNs use a backslash between parts.
	 */
	private static final char DN_DELIMITER = '\\';
	private static final long MILLIS_PER_SECOND = 1000L;

	private XDSUtil()
	{
	}

	/**
	 Appends a status element with the given attributes and an optional
	 description.
	 */
	public static XDSStatusElement appendStatus(StatusDocument doc, StatusAttributes attrs, String description)
	{
		XDSStatusElement status = doc.appendStatusElement();
		status.setLevel(attrs.getLevel());
		status.setType(attrs.getType());
		status.setEventID(attrs.getEventID());
		status.descriptionAppend(description);
		return status;
	}

	/**
	 Appends a status element that also reports an exception (with or without
	 its stack trace) and a copy of the document being processed.
	 */
	public static XDSStatusElement appendStatus(StatusDocument doc, StatusAttributes attrs, String description, Exception e, boolean appendStackTrace, XmlDocument document)
	{
		// The plain overload runs first, so level, type, event ID and description come before the
		// exception and the document.
		XDSStatusElement status = appendStatus(doc, attrs, description);
		status.exceptionAppend(e, appendStackTrace);
		status.documentAppend(document);
		return status;
	}

	/**
	 Whether the stack trace of the exception is worth reporting: not for the
	 expected XDS and driver exceptions, unless a driver exception asks for it;
	 yes for everything else.
	 */
	public static boolean appendStackTrace(Exception e)
	{
		// Tested before XDSException, so a driver exception's own flag decides even if it is also
		// an XDSException.
		if (e instanceof DriverException)
		{
			return ((DriverException)e).getPrintStackTrace();
		}
		return !(e instanceof XDSException);
	}

	public static String getStackTrace(Throwable t)
	{
		if (t == null)
		{
			return null;
		}
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		t.printStackTrace(printer);
		// Flushed before the writer is read so that no printed text is left out.
		printer.flush();
		return writer.toString();
	}

	/**
	 The last part of a slash DN: "\T\O\U" gives "U", "U" gives "U".
	 */
	public static String getRDN(String srcDN)
	{
		if (srcDN == null)
		{
			return null;
		}
		// With no delimiter, lastIndexOf gives -1 and the whole string is returned. A trailing
		// backslash gives an empty string.
		return srcDN.substring(srcDN.lastIndexOf(DN_DELIMITER) + 1);
	}

	public static boolean isValue(String s)
	{
		return s != null && s.length() > 0;
	}

	public static boolean noValue(String s)
	{
		return !isValue(s);
	}

	/**
	 Throws IllegalArgumentException for a null argument; position is its
	 1-based place in the caller's parameter list.
	 */
	public static void checkArg(String name, Object arg, int position)
	{
		if (arg == null)
		{
			// The message names the argument and its position.
			throw new IllegalArgumentException(Errors.noParamValue(name, position));
		}
	}

	/**
	 Seconds to milliseconds; null gives 0.
	 */
	public static long toMillis(Integer seconds)
	{
		// Multiplied as long, so 3000000 seconds give 3000000000 ms without int overflow.
		return (seconds == null) ? 0L : seconds.longValue() * MILLIS_PER_SECOND;
	}
}
