package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.Lock;
import com.novell.nds.dirxml.util.LocalizedMessageSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import novell.jclient.JCContext;

/**
 * Maps each driver's entry ID, subscriber ID and publisher ID to the same DriverEntry, so events
 * on any of the three objects find the driver.
 */
public abstract class DriverList
{
	/*
	 * This class contains the data and methods for defining and managing the
	 * driver list. A Map is used as a mechanism to find DriverEntry structures
	 * given those structures' entry IDs.
	 */

	/*
	 * Driver List locking: operations that modify the driver list (addEntry
	 * and removeEntry calls) should occur while holding the write lock. All
	 * others (including findEntry) should occur while holding the read lock.
	 */

	private static Lock lock = new Lock();

	/*
	 * The reader/writer lock that controls access to this package's data.
	 */

	public static boolean isEmpty()
	{
		lock.lockForRead();
		try
		{
			return driverMap.isEmpty();
		}
		finally
		{
			lock.unlockForRead();
		}
	}

	public static DriverEntry findEntry(long entryID)
	{
		lock.lockForRead();
		try
		{
			// The key is a Long, so a lookup by any of the three IDs returns the same entry.
			return (DriverEntry) driverMap.get(new Long(entryID));
		}
		finally
		{
			lock.unlockForRead();
		}
	}

	static void stopAllDrivers(JCContext ctx)
	{
		lock.lockForRead();
		try
		{
			// The read lock is held for the whole loop, so addEntry and removeEntry block until
			// every driver has been checked.
			Iterator entries = driverMap.values().iterator();
			while (entries.hasNext())
			{
				DriverEntry driver = (DriverEntry) entries.next();
				try
				{
					// state 2 is running; 3 requests shutdown
					if (MiscDS.getDriverState(ctx, driver.getEntryID()) == 2)
					{
						EngineTrace.staticTracer.trace(STOPPING_DRIVER, messageSource, driver.getName());
						MiscDS.setDriverState(ctx, driver.getEntryID(), 3);
					}
				}
				catch (Throwable e)
				{
					// One driver's failure is logged and the loop continues with the rest.
					StatusLog.logError(9087, driver.getDN(), e);
				}
			}
		}
		finally
		{
			lock.unlockForRead();
		}
	}

	static void addEntry(DriverEntry entry)
	{
		lock.lockForWrite();
		try
		{
			addEntryID(entry.getEntryID(), entry);
			addEntryID(entry.getSubEntryID(), entry);
			addEntryID(entry.getPubEntryID(), entry);
		}
		finally
		{
			lock.unlockForWrite();
		}
	}

	static void removeEntry(DriverEntry entry)
	{
		removeEntry(entry.getEntryID());
	}

	/**
	 * Looks the entry up by the ID given, which may be a subscriber or publisher ID, and then
	 * removes all three IDs of that entry.
	 */
	static void removeEntry(long entryID)
	{
		lock.lockForWrite();
		try
		{
			DriverEntry entry = (DriverEntry) driverMap.get(new Long(entryID));

			if (entry != null)
			{
				removeEntryID(entry.getEntryID());
				removeEntryID(entry.getSubEntryID());
				removeEntryID(entry.getPubEntryID());
			}
		}
		finally
		{
			lock.unlockForWrite();
		}
	}

	/*----------------------------------------------------------------------
	   Private implementation methods and data.
	 -----------------------------------------------------------------------*/

	private static Map driverMap = new HashMap();

	/**
	 * Absent IDs are skipped, so -1 never becomes a shared key across drivers.
	 */
	private static void addEntryID(long entryID, DriverEntry entry)
	{
		// -1 marks an absent entry ID
		if (entryID != -1L)
		{
			driverMap.put(new Long(entryID), entry);
		}
	}

	private static void removeEntryID(long entryID)
	{
		if (entryID != -1L)
		{
			driverMap.remove(new Long(entryID));
		}
	}

	protected static LocalizedMessageSource messageSource
		= new LocalizedMessageSource("com.novell.nds.dirxml.engine.DriverList");

	protected static final String STOPPING_DRIVER = "dlt_stpdrv";
}
