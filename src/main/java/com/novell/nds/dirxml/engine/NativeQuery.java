package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;

/**
 * A wrapper for a native query processor.
 *
 */
public class NativeQuery implements XmlQueryProcessor
{
	/**
	 * Opaque native handle passed back to the native query call.
	 */
	long nativeQuery = 0;
	
	public NativeQuery(long nativeQuery)
	{
		this.nativeQuery = nativeQuery;
	}

	/**
	 * Calls query with the private representation of itself and the
	 * command's XmlDocument.
	 */
	public XmlDocument query(XmlDocument command)
	{
		return query(nativeQuery, command);
	}
	
	native public XmlDocument query(long nativeQuery, XmlDocument command);
}
