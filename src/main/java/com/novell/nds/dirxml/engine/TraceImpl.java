package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.TraceInterface;
import com.novell.nds.dirxml.driver.XmlDocument;

/**
 * The engine's trace implementation for driver.Trace, registered with
 * Trace.registerImpl. It writes to the default tracer of the calling thread
 * (thread, thread group, then the engine's static tracer).
 */
public class TraceImpl implements TraceInterface
{
	/**
	 * Created by driver.Trace through reflection
	 */
	public TraceImpl()
	{
	}

	/** Trace a string at the given trace level. */
	public void trace(int level, String str)
	{
		// The tracer is looked up on every call, not cached, so output follows whichever tracer
		// the calling thread has at that moment.
		EngineTrace.getDefaultTracer().trace(level, str);
	}

	/** Trace an XmlDocument at the given trace level. */
	public void trace(int level, XmlDocument xdoc)
	{
		EngineTrace.getDefaultTracer().trace(level, xdoc);
	}

	/** Return the current detail level. */
	public int getLevel()
	{
		return EngineTrace.getDefaultTracer().getLevel();
	}
}
