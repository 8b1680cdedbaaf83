/*
 * Keeps one process-wide monitor that watches directory events on DirXML-Driver objects and on
 * chosen attribute values of single entries. initialize creates the single instance and registers
 * its entry-event handler, shutdown only stops new drivers from being started, and cleanup
 * unregisters the handler and frees the monitor's context. On each driver entry event the state
 * handler reads the driver state and either starts an unlisted driver or queues a state change on
 * a listed one. registerForChange and unregisterForChange keep callbacks keyed by entry and
 * attribute, and register value events per class and attribute only for the first subscriber,
 * dropping them with the last.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dhutil.Lock;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.events.EntryEventHandler;
import com.novell.nds.events.EventException;
import com.novell.nds.events.EventNotification;
import com.novell.nds.events.SyncArrayList;
import com.novell.nds.events.ValueEventHandler;
import com.novell.nds.events.entries.DSEEntryInfo;
import com.novell.nds.events.values.DSEValueInfo;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import novell.jclient.JCContext;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCException;
import novell.jclient.JClient;

class DriverEventMonitor
{
	/**
	 *	Handler-related data and methods
	 */
	static void initialize()
	 	throws DSErr
	{
		// Repeat calls return early, so the handler is registered at most once until cleanup
		// clears the field.
		if (eventHandler != null)
		{
			return;
		}

		eventHandler = new DriverEventMonitor();
		/*
		 *	Register for entry events on DirXML-Driver objects
		 */
		try
		{
			EventNotification.registerForEntryEvent(0, 215,
													0, eventHandler.stateHandler,
													"DirXML-Driver");
		}
		catch (DSErr e)
		{
			// Clearing the field on failure lets a later initialize call start again from scratch.
			eventHandler = null;
			StatusLog.logError(9086, e);
			throw e;
		}
		catch (EventException e)
		{
			eventHandler = null;
			StatusLog.logError(9086, e);
			throw new DSErr(e.getCode());
		}
	}

	static void shutdown()
	{
		if (eventHandler != null)
		{
			// Only sets a flag that the state handler checks before starting drivers; events keep
			// arriving until cleanup.
			eventHandler.shuttingDown = true;
		}
	}

	static void cleanup()
	{
		if (eventHandler != null)
		{
			try
			{
				EventNotification.unregisterForEntryEvent(0, 215,
														  eventHandler.stateHandler, "DirXML-Driver");
			}
			catch (DSErr e)
			{
				// Ignored
			}
			catch (EventException e)
			{
				// Ignored
			}
			finally
			{
				// Done in finally so the context is freed and the instance dropped even when
				// unregistering throws.
				eventHandler.context.free();
				eventHandler = null;
			}
		}
	}

	public interface ChangeHandler
	{
		/**
		 * Called for each matching value event with the entry and attribute IDs and the data
		 * object given at registration.
		 */
		void reportChange(long entryID, long attrID, Object data);
	}

	/**
	 * Does nothing before initialize. The entry's base class is looked up because value events are
	 * registered per class and attribute, while callbacks are kept per entry and attribute.
	 */
	public static void registerForChange(long entryID, String attrName, ChangeHandler handler, Object data)
		throws DSErr
	{
		try
		{
			if (eventHandler != null)
			{
				long classID = eventHandler.getClassID(entryID);
				long attrID = DDSServ.getLocalAttributeID(attrName);
				eventHandler.changeHandler.registerForChange(entryID, classID, attrID, handler, data);
			}
		}
		catch (JCException e)
		{
			throw new DSErr(e.getErrorCode());
		}
		catch (EventException e)
		{
			StatusLog.logError(9133, e);
			throw new DSErr(-319);
		}
	}
		
	/**
	 * Needs the same handler and data objects as the registration, since entries are matched by
	 * reference.
	 */
	public static void unregisterForChange(long entryID, String attrName, ChangeHandler handler, Object data)
		throws DSErr
	{
		try
		{
			if (eventHandler != null)
			{
				long classID = eventHandler.getClassID(entryID);
				long attrID = DDSServ.getLocalAttributeID(attrName);
				eventHandler.changeHandler.unregisterForChange(entryID, classID, attrID, handler, data);
			}
		}
		catch (JCException e)
		{
			throw new DSErr(e.getErrorCode());
		}
		catch (EventException e)
		{
			StatusLog.logError(9133, e);
			throw new DSErr(-319);
		}
	}
		
	private long getClassID(long entryID)
		throws JCException, DSErr
	{
		// Works on a duplicate so the shared context's entry ID is left unchanged; the duplicate
		// is freed in finally.
		JCContext context = this.context.duplicate();
		try
		{
			context.setEntryID(entryID);
			// 2048 requests the base class field of the entry info
			return DDSServ.getLocalClassID(JClient.getEntryInfo(context, 2048).getBaseClass());
		}
		catch (JCEntryInfoEmptyFieldException e)
		{
			// A missing base class field is reported as error -319.
			StatusLog.logError(9133, e);
			throw new JCException("getClassID", -319);
		}
		finally
		{
			context.free();
		}
	}
	
	/**
	 *	Local data and methods
	 */

	private static DriverEventMonitor eventHandler = null;

	private JCContext context;
		/* Our own JCContext structure */
	private DriverStateHandler stateHandler;
		/* Notification handler for Driver Object state */
	private DriverConfigHandler changeHandler;
		/* Notification handler for registered Driver Object attribute values */
	private boolean shuttingDown = false;
		/* Set once shutdown has begun */
	protected static LocalizedMessageSource messageSource = new LocalizedMessageSource("com.novell.nds.dirxml.engine.DriverEventMonitor");

	/**
	 * A JCException while creating the context or handlers surfaces as a DSErr with the same error
	 * code.
	 */
	private DriverEventMonitor()
		throws DSErr
	{
		try
		{
			context = MiscDS.createLocalContext();
			stateHandler = new DriverStateHandler();
			changeHandler = new DriverConfigHandler();
		}
		catch (JCException e)
		{
			throw new DSErr(e.getErrorCode());
		}

	}

	/**
	 * Entry-event handler for DirXML-Driver objects; it returns 0 in every case and logs failures
	 * instead of throwing.
	 */
	private class DriverStateHandler implements EntryEventHandler
	{
		public int handleEvent(int eventType, DSEEntryInfo info, int extendedEventFlags)
		{
			int state;

			try
			{
				/*
				 *	Retrieve the state from the Driver Object
				 */
				state = MiscDS.getDriverState(context, info.getEntryID());

				// An unlisted driver is started only for a nonzero state before shutdown; a listed
				// driver gets a queued change for any nonzero state, and a zero state on a listed
				// driver is ignored here.
				DriverEntry driver = DriverList.findEntry(info.getEntryID());
				if (driver == null)
				{
					/*
					 *	If the Driver Object shows we want to run, then start it
					 */
					if ((state != 0) && !shuttingDown)
					{
						DriverEntry.startDriver(info.getEntryID());
					}
				}
				else if (state != 0)
				{
					/*
					 *	Let the running driver handle the state change later
					 */
					driver.queueStateChange();
				}
			}
			catch (Throwable e)
			{
				StatusLog.logError(9084, e);
			}
			return 0;
		}

	}

	/**
	 * Dispatches value events to callbacks and keeps the entry-keyed handler lists and class-keyed
	 * use counts, all guarded by one read/write lock.
	 */
	private class DriverConfigHandler implements ValueEventHandler
	{
		public int handleEvent(int eventType, DSEValueInfo info, int extendedEventFlags)
		{
			try
			{
				EntryKey entryKey = new EntryKey(info.getEntryID(), info.getAttrID());

				// The map read lock is held while the list read lock is taken, so register and
				// unregister cannot change the map or list during dispatch.
				lock.lockForRead();
				try
				{
					SyncArrayList list = (SyncArrayList) handlers.get(entryKey);
					if (list != null)
					{
						list.lockForRead();
						try
						{
							for(Iterator iterator = list.iterator(); iterator.hasNext();)
							{
								HandlerEntry entry = (HandlerEntry) iterator.next();
								// Callbacks run while both read locks are held.
								entry.handler.reportChange(info.getEntryID(), info.getAttrID(), entry.data);
							}
						}
						finally
						{
							list.unlockForRead();
						}
					}
				}
				finally
				{
					lock.unlockForRead();
				}
			}
			catch (Throwable e)
			{
				StatusLog.logError(9133, e);
			}

			return 0;
		}

		/**
		 * A second registration with the same handler and data returns early, before the use count
		 * changes, so each distinct subscriber counts once.
		 */
		private void registerForChange(long entryID, long classID, long attrID, ChangeHandler handler, Object data)
			throws EventException, DSErr
		{
			EntryKey entryKey = new EntryKey(entryID, attrID);

			lock.lockForWrite();
			try
			{
				SyncArrayList list = (SyncArrayList) handlers.get(entryKey);
				if (list == null)
				{
					list = new SyncArrayList();
					handlers.put(entryKey, list);
				}

				HandlerEntry entry = new HandlerEntry(handler, data);
				list.lockForWrite();
				try
				{
					for(Iterator iterator = list.iterator(); iterator.hasNext();)
					{
						if(((HandlerEntry) iterator.next()).equals(entry))
						{
							return;
						}
					}
					list.add(entry);
				}
				finally
				{
					list.unlockForWrite();
				}
				EntryKey classKey = new EntryKey(classID, attrID);
				RegistrationRecord record = (RegistrationRecord) registration.get(classKey);
				if (record == null)
				{
					record = new RegistrationRecord();
					registration.put(classKey, record);
				}
				// Value events 5 and 6 are registered only when the count goes from 0 to 1; two
				// entries of one class watching one attribute share a single registration with
				// count 2.
				if(record.incUseCount() == 1)
				{
					EventNotification.registerForValueEvent(2, 5,
										0, this, classID, attrID);

					EventNotification.registerForValueEvent(2, 6,
										0, this, classID, attrID);
				}
			}
			finally
			{
				lock.unlockForWrite();
			}
		}
		
		/**
		 * When no list exists a throwaway empty list is used, so the search finds nothing to
		 * remove.
		 */
		private void unregisterForChange(long entryID, long classID, long attrID, ChangeHandler handler, Object data)
			throws EventException, DSErr
		{
			EntryKey entryKey = new EntryKey(entryID, attrID);
			lock.lockForWrite();
			try
			{
				SyncArrayList list = (SyncArrayList) handlers.get(entryKey);
				if (list == null)
				{
					list = new SyncArrayList();
				}

				HandlerEntry entry = new HandlerEntry(handler, data);
				list.lockForWrite();
				try
				{
					for(ListIterator iterator = list.listIterator(); iterator.hasNext();)
					{
						if(((HandlerEntry)iterator.next()).equals(entry))
						{
							iterator.remove();
							break;
						}
					}
					if (list.isEmpty())
					{
						// An emptied list is removed from the map so dispatch finds no entry for
						// that key.
						handlers.remove(entryKey);
					}
				}
				finally
				{
					list.unlockForWrite();
				}

				EntryKey classKey = new EntryKey(classID, attrID);
				RegistrationRecord record = (RegistrationRecord) registration.get(classKey);
				if (record != null)
				{
					// At zero the record is dropped and both value events are unregistered,
					// matching the pair registered on first use.
					if(record.decUseCount() == 0)
					{
						registration.remove(classKey);
						EventNotification.unregisterForValueEvent(2, 5,
											this, classID, attrID);

						EventNotification.unregisterForValueEvent(2, 6,
											this, classID, attrID);
					}
				}
			}
			finally
			{
				lock.unlockForWrite();
			}
		}

		/**
		 * Maps an entry ID and attribute ID pair to its list of HandlerEntry objects.
		 */
		private Map handlers = new TreeMap();
		/**
		 * Maps a class ID and attribute ID pair to its RegistrationRecord.
		 */
		private Map registration = new TreeMap();
		private Lock lock = new Lock();
	}

	/**
	 * Pair of IDs used as a TreeMap key; it orders by id first, then attrID, so (5,9) sorts before
	 * (6,1).
	 */
	private static class EntryKey implements Comparable
	{
		EntryKey(long id, long attrID)
		{
			this.id = id;
			this.attrID = attrID;
		}

		public int hashCode()
		{
			// Folds each 64-bit ID to 32 bits as Long.hashCode does, then XORs the two halves
			// together.
			return ((int)(id ^ (id >>> 32)) ^ (int)(attrID ^ (attrID >>> 32)));
		}

		public boolean equals(Object object)
		{
			if(object instanceof EntryKey)
			{
				EntryKey entryKey = (EntryKey) object;
				return id == entryKey.id && attrID == entryKey.attrID;
			}
			return false;
		}

		public int compareTo(Object object)
		{
			if(object instanceof EntryKey)
			{
				EntryKey entryKey = (EntryKey) object;
				// Each field is compared directly, so keys order correctly for any ID values.
				if(id != entryKey.id)
				{
					return id < entryKey.id ? -1 : 1;
				}
				return attrID < entryKey.attrID ? -1 : (attrID == entryKey.attrID ? 0 : 1);
			}
			// Comparison against any other type returns -1, never 0.
			return -1;
		}

		private long id;
		private long attrID;
	}

	/**
	 * Counts subscribers per class and attribute; it has no locking of its own, and its callers
	 * hold the write lock.
	 */
	private static class RegistrationRecord
	{
		int incUseCount()
		{
			return ++useCount;
		}

		int decUseCount()
		{
			return --useCount;
		}

		private int useCount = 0;
	}

	private static class HandlerEntry
	{
		HandlerEntry(ChangeHandler handler, Object data)
		{
			this.handler = handler;
			this.data = data;
		}

		public boolean equals(Object object)
		{
			if(object instanceof HandlerEntry)
			{
				HandlerEntry entry = (HandlerEntry) object;
				// Compares handler and data by identity, so two equal but distinct data objects
				// count as separate registrations.
				return handler == entry.handler && data == entry.data;
			}
			return false;
		}

		private ChangeHandler handler;
		private Object data;
	}
}
