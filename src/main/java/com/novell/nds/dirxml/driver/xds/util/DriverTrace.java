package com.novell.nds.dirxml.driver.xds.util;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;

/**
 This is needed because the DirXML Trace object doesn't support a trace level
 of <code>NONE</code>.  The objects primary functionality is to manage the
 trace level before tracing actually takes place.  If the underlying Trace
 object can not be created, output goes to <code>System.out</code>.

 <P>While the DirXML driver is running, the assumption is that there will only
 be one instance of this object.  If more than one exist, the functionality
 will still work, but the indenting levels of each instance could be different,
 that is, if indenting is utilized at all.
 */
public class DriverTrace
{
	// a special case
	public final static int LEVEL_NONE = Integer.MAX_VALUE;

	/**
	 Cache the trace level so that we don't have to call the underlying impl
	 more times than need be.
	 */
	private int implLevel;

	/**
	 The underlying trace impl.
	 */
	private Trace impl;

	/**
	 Creates the underlying Trace object.  If it can not be created, the
	 trace falls back to <code>System.out</code>.
	 */
	public DriverTrace()
	{
		// since the trace functionality is dependent on dirxml.jar, which
		// may or may not exist, we catch the error, and set the impl to
		// null.
		try
		{
			// Catches Error, not Exception. A missing Trace class surfaces as a linkage Error, and
			// with a null impl all output goes to System.out.
			setImpl(new Trace(null));
		}
		catch (Error e)
		{
			setImpl(null);
		}
		init();
	}

	public DriverTrace(Trace someTrace)
	{
		if (someTrace == null)
		{
			// Null is rejected, so an instance built here always has an impl.
			throw new IllegalArgumentException();
		}
		setImpl(someTrace);
		init();
	}

	/**
	 Initializes the trace buffer and the indentation level.
	 */
	private void init()
	{
		buffer  = new StringBuffer(512);
		indent  = 0;
	}

	/**
	 DirXML driver trace object to use to perform the actual logging.

	 @return a reference to the underlying trace object or null
	 */
	public Trace getImpl()
	{
		return impl;
	}

	private void setImpl(Trace someTrace)
	{
		impl      = someTrace;
		// The level is read once, when the impl is set; later changes on the Trace object are not
		// seen. With no impl the level is Integer.MAX_VALUE, so willTrace passes every level.
		implLevel = (impl == null ? Integer.MAX_VALUE : impl.getTraceLevel());
	}

	/**
	 This should be called instead of <code>impl != null</code>.
	 */
	private boolean haveImpl()
	{
		return (impl != null);
	}

	///////////////////////////////////////////////////////////////////////////
	//                               Indenting Functionality
	///////////////////////////////////////////////////////////////////////////

	/**
	 Used to manage the current indentation level of the trace object.
	 */
	private int indent;

	/**
	 This is provided for driver's who keep this object around across many
	 document exchanges.
	 */
	public void resetIndent()
	{
		indent(0);
		if ( haveImpl() )
		{
			impl.resetIndent();
		}
	}

	/**
	 This will set the current number of tabs that should be used when tracing.

	 @param noOfTabs the number of tabs to set for the trace output
	 */
	public void indent(int noOfTabs)
	{
		indent = noOfTabs;
		if ( haveImpl() )
		{
			// The local counter only controls tab output on System.out. The impl keeps its own
			// stack through push and pop.
			impl.pushIndent(noOfTabs);
		}
	}

	/**
	 This will indent the trace by one tab.
	 */
	public void indent()
	{
		// Pushes the new depth. For example, going from 2 to 3 pushes 3.
		indent++;
		if ( haveImpl() )
		{
			impl.pushIndent(indent);
		}
	}

	/**
	 This will unintent the trace by one tab.
	 */
	public void outdent()
	{
		indent--;
		if ( haveImpl() )
		{
			impl.popIndent();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                               Tracing Methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 This is called to determine whether or not a trace call will trace.

	 @param level the inspected trace level
	 @return true if a trace will occur
	 */
	public boolean willTrace(int level)
	{
		// Lower numbers are more important. With a cached level of 3, level 1 traces and level 5
		// does not.
		return (level <= implLevel);
	}

	/**
	 This will trace the given message if the given level is within the
	 current trace level.

	 @param aMessage message to trace
	 @param aLevel   the trace level
	 */
	public void trace(String aMessage, int aLevel)
	{
		if ( willTrace(aLevel) )
		{
			traceImpl(aMessage, aLevel);
		}
	}

	private void traceImpl(XmlDocument xml, int level)
	{
		xml.setIndent(true);
		if ( haveImpl() )
		{
			impl.trace(xml, level);
		}
		else
		{
			sysOut(xml.getDocumentString());
		}
	}

	private void traceImpl(String message)
	{
		if ( haveImpl() )
		{
			impl.trace(message);
		}
		else
		{
			sysOut(message);
		}
	}

	private void traceImpl(String message, int level)
	{
		if ( haveImpl() )
		{
			impl.trace(message, level);
		}
		else
		{
			sysOut(message);
		}
	}

	private void sysOut(String message)
	{
		for (int t = 0; t < indent; t++)
		{
			System.out.print("\t");
		}
		System.out.println(message);
	}

	/**
	 Writes the given string to the trace at level -1, regardless of the
	 current trace level.
	 **/
	public void trace(String aMessage)
	{
		// Does not check willTrace; level -1 is handed straight to the impl or to System.out.
		traceImpl(aMessage, -1);
	}

	/**
	 This will trace the given throwable if the given level the current trace
	 level.  If the throwable has a cause, it will be traced as well.

	 @param t      throwable
	 @param aLevel trace level of throwable
	 */
	public void trace(Throwable t, int aLevel)
	{
		if ( t != null && willTrace(aLevel) )
		{
			traceImpl(t.toString(), aLevel);
			// getCause is only available on JRE 1.4 and later
			if ( Java.isJRE(1, 4) )
			{
				t = t.getCause();
				if ( t != null )
				{
					traceImpl( t.toString(), aLevel );
				}
			}
		}
	}

	/**
	 This will trace the given formatted document to the trace level file if
	 trace level degrees match.  This will not do any xml error checking as it
	 is assumed that is already done.

	 @param xml   the xml document to trace
	 @param level the trace level
	 */
	public void trace(XmlDocument xml, int level)
	{
		if ( willTrace(level) )
		{
			xml.setIndent(true);
			traceImpl(xml, level);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                               Buffering Functionality
	///////////////////////////////////////////////////////////////////////////

	/**
	 Used in constructing trace messages without the normal issue of reallocating
	 a tracestring object.
	 */
	private StringBuffer buffer;

	/**
	 A utility method that will trace the given sleep interval, broken down
	 into days, hours, minutes, seconds and milliseconds.

	 @param interval the sleep interval in milliseconds
	 @param level    trace level for tracing the sleep interval
	 */
	public void sleepInterval(long interval, int level)
	{
		if ( interval > 0 && willTrace(level) )
		{
			// Each TimeUtil call leaves the leftover milliseconds in remainder[0] for the next
			// unit. For example, 90061001 ms reads as 1 day, 1 hour, 1 minute, 1 second, 1
			// millisecond.
			long days, hours, minutes, seconds, remainder[ ] = new long[1];
			days = TimeUtil.toDaysFromMillis(interval, remainder);
			// Discards anything already buffered, and sets the level the closing flush will use.
			clear();
			setBufferLevel(level);
			buffer.append("Sleeping for ");
			// Over 30 days prints a fixed phrase instead of a breakdown.
			if (days > 30)
			{
				buffer.append("a really, really long time.");
			}
			else
			{
				hours   = TimeUtil.toHoursFromMillis(  remainder[0], remainder);
				minutes = TimeUtil.toMinutesFromMillis(remainder[0], remainder);
				seconds = TimeUtil.toSecondsFromMillis(remainder[0], remainder);
				interval = remainder[0];
				// Units that are zero are left out; the milliseconds are always printed, even when
				// 0.
				if ( days != 0 )
				{
					buffer.append(days + " day(s), ");
				}
				if ( hours != 0 )
				{
					buffer.append(hours + " hour(s), ");
				}
				if ( minutes != 0 )
				{
					buffer.append(minutes + " minute(s), ");
				}
				if ( seconds != 0 )
				{
					buffer.append(seconds + " second(s), ");
				}
				buffer.append(interval + " millisecond(s).");
			}
			flush();
		}
	}

	/**
	 Used when calling the different buffer methods.
	 */
	private int bufferLevel;

	public void setBufferLevel(int someLevel)
	{
		bufferLevel = someLevel;
	}

	/**
	 * The buffer methods return this so calls can be chained before flush.
	 */
	public DriverTrace buffer(String string)
	{
		buffer.append(string);
		return this;
	}

	public DriverTrace buffer(Object object)
	{
		buffer.append(object);
		return this;
	}

	public DriverTrace buffer(double d)
	{
		buffer.append(d);
		return this;
	}

	public DriverTrace buffer(long l)
	{
		buffer.append(l);
		return this;
	}

	public DriverTrace buffer(int i)
	{
		buffer.append(i);
		return this;
	}

	public DriverTrace buffer(boolean b)
	{
		buffer.append(b);
		return this;
	}

	public String flush()
	{
		String flush = buffer.toString();
		// Does not check willTrace; text goes out at bufferLevel. An empty buffer traces nothing
		// but still returns "".
		if (buffer.length() > 0)
		{
			traceImpl(flush, bufferLevel);
		}
		clear();
		return flush;
	}

	public StringBuffer getBuffer()
	{
		return buffer;
	}

	public void clear()
	{
		Java.clear(buffer);
	}
}
