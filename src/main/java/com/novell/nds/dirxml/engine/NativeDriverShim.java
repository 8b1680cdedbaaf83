package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.DriverShim;
import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.util.LocalizedMessageSource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the DriverShim interface by calling native methods to
 * instantiate a driver implemented in native code.  When the native
 * methods complete, they may have created "lower level" Java objects
 * like PublicationShim or SubscriptionShim.  By the time the methods
 * return, the returned objects are fully formed.
 *
 */
class NativeDriverShim implements DriverShim
{
	/**
	 * Native handles: 0 means no native driver exists or it has already been destroyed.
	 */
	NativePublicationShim publicationShim = null;
	boolean nativeInit = false;
	long nativeShim = 0;
	long hLibrary = 0;
	EngineTrace tracer;
	
	protected static LocalizedMessageSource messageSource;
	static
	{
		messageSource = new LocalizedMessageSource(
			"com.novell.nds.dirxml.engine.NativeDriverShim");
	}

	/**
	 * Calls nativeConstructor to instantiate a native driver.
	 */
	NativeDriverShim(String driverClass, EngineTrace tracer)
		throws VRDException
	{
		this.tracer = tracer;
		try
		{
			long[] lAry = new long[ 1 ];
			nativeShim = nativeConstructor(driverClass, lAry);
			hLibrary = lAry[ 0 ];
		}
		catch (VRDException e)
		{
			throw e;
		} 
		catch (Throwable t)
		{
			throw new VRDException(t);
		}

		// A zero handle without an exception still counts as construction failure.
		if (nativeShim == 0)
		{
			throw new VRDException(9020, driverClass);
		}
	}
	
	public EngineTrace getTracer()
	{
		return tracer;
	}
	
	native protected long nativeConstructor(String driverClass, long[] lAry)
		throws VRDException;

	// **********************************************************************
	// DriverShim Methods
	// **********************************************************************

	/**
	 * Calls the native init and marks the driver as initialised unless
	 * a fatal status was returned.
	 */
	public XmlDocument init(XmlDocument command)
	{
		// A status of level 4 in the response leaves nativeInit false, so a later destroy can
		// release the native driver.
		XmlDocument res = init(nativeShim, command);
		try {
			boolean found = false;
			if (res != null)
			{
				NodeList list = res.getDocumentNS().getElementsByTagNameNS(null, "status");
				Element status = null;
				int i = 0;
				while ((status = (Element)list.item(i++)) != null)             
				{		
					if (NdsDtd.getStatusLevel(status) == 4)
					{
						found = true;
						break;
					}
				}
			}
			if (found == false)
			{
				synchronized (this)
				{
					nativeInit = true;
				}
			}
		} catch (Throwable e) {
		}
		return res;
	}
	
	native protected XmlDocument init(long nativeShim, XmlDocument command);

	/**
	 * Calls the native shutdown, then destroys the native driver.
	 */
	public XmlDocument shutdown(XmlDocument command)
	{
		try
		{
			return shutdown(nativeShim, command);
		} 
		finally
		{
		        // nativeInit is cleared first, so the destroy call is not blocked by the
		        // initialised state.
		        synchronized(this)
				{
			        nativeInit = false;
				}
			tracer.trace(CALLING_NATIVE_DESTROY_1, messageSource);
			destroy();
		}
	}
	
	native protected XmlDocument shutdown(long nativeShim, XmlDocument command);

	/**
	 * Gets a SubscriptionShim from the native driver.
	 */
	public SubscriptionShim getSubscriptionShim()
	{
		return getSubscriptionShim(nativeShim);
	}
	
	native protected SubscriptionShim getSubscriptionShim(long nativeShim);

	/**
   	 * Gets a NativePublicationShim from the native driver.
   	 */
 	public PublicationShim getPublicationShim()
  	{
		publicationShim = (NativePublicationShim)getPublicationShim(nativeShim);
		return publicationShim;
  	}
	
	native protected PublicationShim getPublicationShim(long nativeShim);

	/**
	 * Calls the native getSchema, then destroys the native driver.
	 */
	public XmlDocument getSchema(XmlDocument query)
	{
		// After getSchema the native driver is destroyed unless it is initialised or its publisher
		// is running.
		XmlDocument ret = getSchema(nativeShim, query);
		tracer.trace(CALLING_NATIVE_DESTROY_2, messageSource);
		destroy();
		return ret;
	}
	
	native protected XmlDocument getSchema(long nativeShim, XmlDocument query);

	/**
	 * Destroys the native driver once it is neither initialised nor
	 * running the publisher.
	 */
	public synchronized void destroy()
	{	
		// Destroy runs at most once, only when the driver is not initialised and the publisher is
		// not inside start. A blocked call is retried later by shutdown, by the end of publisher
		// start, or by finalize.
		if (nativeShim != 0 && !nativeInit && (publicationShim == null || !publicationShim.inStart()))
		{
			tracer.trace(CALLING_NATIVE_DESTROY_3, messageSource);
			destroy(nativeShim, hLibrary);
			nativeShim = 0;
		}
	}
	
	protected void finalize()
	{
		// Finalization clears the initialised flag so the native resources are released even
		// without shutdown.
		nativeInit = false;
		destroy();
	}

	native protected void destroy(long nativeShim, long hLibrary);

	protected final static String CALLING_NATIVE_DESTROY_1 = "nt_cnsdsty1";
	protected final static String CALLING_NATIVE_DESTROY_2 = "nt_cnsdsty2";
	protected final static String CALLING_NATIVE_DESTROY_3 = "nt_cnsdsty3";
}
