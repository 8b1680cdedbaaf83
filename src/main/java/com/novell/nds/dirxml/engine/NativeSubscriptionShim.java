package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;

/**
 * A wrapper that allows the Java Subscription code to access the native
 * (DLL/SO) Subscription code
 *
 */
public class NativeSubscriptionShim implements SubscriptionShim
{
	/**
	 * Opaque native handle; each call passes it back so the native code can find its subscription
	 * state.
	 */
	long nativeShim = 0;
	
	public NativeSubscriptionShim(long nativeShim)
	{
		this.nativeShim = nativeShim;
	}
	
	/**
	 * Calls the native init.
	 */
	public XmlDocument init(XmlDocument source)
	{
		return init(nativeShim, source);
	}

	native public XmlDocument init(long nativeShim, XmlDocument source);

	/**
	 * Calls execute() with the private representation of *this*
	 * and the queryProcessor.  Simply a wrapper.
	 */
	public XmlDocument execute(XmlDocument command, XmlQueryProcessor query)
	{
		return execute(nativeShim, command, query);
	}

	native public XmlDocument execute(long nativeShim, XmlDocument command,
		XmlQueryProcessor query);
}
