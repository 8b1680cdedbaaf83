package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.util.LocalizedMessageSource;

/**
 * Publication shim that forwards its calls to a driver implemented in
 * native code.  It belongs to a NativeDriverShim.
 *
 */
public class NativePublicationShim implements PublicationShim
{
	/**
	 * Guarded by this object's lock, and read by the driver shim's destroy through inStart().
	 */
	boolean inStart = false;
	EngineTrace tracer;
	long nativeShim = 0;
	final NativeDriverShim driverShim;
	
	protected static LocalizedMessageSource messageSource;
	static
	{
		messageSource = new LocalizedMessageSource(
			"com.novell.nds.dirxml.engine.NativePublicationShim");
	}
	
	/**
	 * Trivial constructor
	 * @param nativeShim the native code's private representation of *this*.
	 *        This long value is passed to native methods so that they can
	 *        reconstruct the state.
	 */
	public NativePublicationShim(long nativeShim, NativeDriverShim driverShim )
	{
		this.driverShim = driverShim;
		tracer = driverShim.getTracer();
		this.nativeShim = nativeShim;
	}
	
	/**
	 * Calls the native init.
	 */
	public XmlDocument init(XmlDocument command)
	{
		return init(nativeShim, command);
	}
	
	native protected XmlDocument init(long nativeShim, XmlDocument command);
	
	/**
	 * Runs the native publisher, then lets the driver shim destroy the
	 * native driver.
	 */
	public XmlDocument start(XmlCommandProcessor processor)
	{
	    // Setting inStart keeps the driver shim from destroying the native driver while the
	    // publisher runs.
	    synchronized(this)
		{
			inStart = true;
		}
		
		try
		{
			return start(nativeShim, processor);
		}
		finally
		{
		    synchronized(this)
			{
				inStart = false;
			}
			// The destroy request is made once start returns, so a shutdown blocked during start
			// still frees the driver.
			tracer.trace(CALLING_NATIVE_DESTROY, messageSource);
			driverShim.destroy();
		}
	}
	
	native protected XmlDocument start(long nativeShim, XmlCommandProcessor processor);
	
	protected final static String CALLING_NATIVE_DESTROY = "npt_cnpsdst";
	
	synchronized protected boolean inStart()
	{
		return inStart;
	}
}
