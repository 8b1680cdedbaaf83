// Stand-in for the directory server host's event service (com.novell.nds.events): registers the
// handlers of entry, value and plain events; the in-memory directory delivers to them
// (novell.jclient.stub.EventDispatch).
package com.novell.nds.events;

import com.novell.nds.dhutil.DSErr;

import novell.jclient.stub.EventDispatch;

/**
 * Forwards every registration and unregistration to EventDispatch, passing class and attribute
 * names or IDs as filters, with null or -1 for the ones not used; priority and flags are not
 * passed on.
 */
public class EventNotification
{
	public static void registerForEvent(int priority, int type, int flags, EventHandler handler)
		throws DSErr, EventException
	{
		EventDispatch.register(type, handler, null, null, -1, -1);
	}

	public static void unregisterForEvent(int priority, int type, EventHandler handler)
		throws DSErr, EventException
	{
		EventDispatch.unregister(type, handler, null, null, -1, -1);
	}

	public static void registerForEntryEvent(int priority, int type, int flags, EntryEventHandler handler,
			String className) throws DSErr, EventException
	{
		EventDispatch.register(type, handler, className, null, -1, -1);
	}

	public static void unregisterForEntryEvent(int priority, int type, EntryEventHandler handler, String className)
		throws DSErr, EventException
	{
		EventDispatch.unregister(type, handler, className, null, -1, -1);
	}

	public static void registerForValueEvent(int priority, int type, int flags, ValueEventHandler handler,
			String className, String attrName) throws DSErr, EventException
	{
		EventDispatch.register(type, handler, className, attrName, -1, -1);
	}

	public static void registerForValueEvent(int priority, int type, int flags, ValueEventHandler handler,
			long classID, long attrID) throws DSErr, EventException
	{
		EventDispatch.register(type, handler, null, null, classID, attrID);
	}

	public static void unregisterForValueEvent(int priority, int type, ValueEventHandler handler,
			String className, String attrName) throws DSErr, EventException
	{
		EventDispatch.unregister(type, handler, className, attrName, -1, -1);
	}

	public static void unregisterForValueEvent(int priority, int type, ValueEventHandler handler,
			long classID, long attrID) throws DSErr, EventException
	{
		EventDispatch.unregister(type, handler, null, null, classID, attrID);
	}
}
