package com.novell.nds.dirxml.driver;

/**
 * This interface is used to dynamically load and execute trace functionality
 * and shall be implemented by a trace Impl.      The trace impl instance is
 * responsible for obtaining its own information to select a destination for
 * its trace.
 *
 */

public interface TraceInterface
{
	/** Trace a string at the given trace level.	*/
	public void trace(int level, String str);

	/** Trace an XmlDocument at the given trace level.	*/
	public void trace(int level, XmlDocument xdoc);

	/** Return the current detail level.	*/
	public int getLevel();
}
