package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;

/**
 * A set of methods that indirect portions of the DDS class so that it is
 * optionally possible to talk to DDS using an offline text file instead.
 */
public class DDSIndirect
{
	/**
	 * Null means lookups go to DDSServ, the online path.
	 */
	static IDResolver resolver = null;

	/**
	 * Returns true if an alternate resolver has been installed in place of
	 * DDSServ.
	 */
	public static boolean isOffline()
	{
		return resolver != null;
	}


	/**
	 * Changes the default resolver to something other than DDSServ.
	 * This allows the same consuming code to work both online and
	 * offline.  If you pass a null reference the alternate value is reset.
	 */
	public static void setResolver(IDResolver resolver)
	{
		DDSIndirect.resolver = resolver;
	}

	/**
	 * Returns the name in the local schema for the given attribute or class
	 * ID if one can be found.  If the lookup failed, the error is thrown.
	 */
	public static String getLocalSchemaName(long id) throws DSErr
	{
		// Any resolver installed through setResolver takes over every lookup in this class.
		return (resolver == null) ? DDSServ.getLocalSchemaName(id) : resolver.getLocalSchemaName(id);
	}


	/**
	 * Returns the name in the local schema for the given attribute, class,
	 * or entry rights ID if one can be found.  If the lookup failed, the 
	 * error is thrown.
	 */
	public static String getLocalSchemaName(long id, boolean considerSpecials) throws DSErr
	{
		return (resolver == null) ? DDSServ.getLocalSchemaName(id, considerSpecials) : resolver.getLocalSchemaName(id, considerSpecials);
	}


	/**
	 * Return the local name of the entry with the specified ID.
	 */
	public static String getLocalEntryName(long entryID, int attempt) throws DSErr
	{
		// With the offline CacheWalker resolver this always throws DSErr.
		return (resolver == null) ? DDSServ.getLocalEntryName(entryID, attempt) : resolver.getLocalEntryName(entryID, attempt);
	}

}
