// Part of the stand-in for the directory server host: delivers the directory's events (value
// events 5 and 6, entry event 215 on every write of DirXML-State, schema events) to the handlers
// registered through com.novell.nds.events.EventNotification, after the directory is unlocked;
// in a daemon thread in order, or in the writing thread with -Dnds.stub.syncEvents=true.
package novell.jclient.stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.novell.nds.events.EntryEventHandler;
import com.novell.nds.events.EventHandler;
import com.novell.nds.events.ValueEventHandler;
import com.novell.nds.events.entries.DSEEntryInfo;
import com.novell.nds.events.values.DSEValueInfo;
import com.novell.nds.events.values.DSEValueOctetString;
import com.novell.nds.events.values.DSEValueTimeStamp;

import novell.jclient.JCOctetstringValue;
import novell.jclient.JCValue;

public class EventDispatch
{
	private static class Registration
	{
		int type;
		Object handler;
		String className;
		String attrName;
		long classID;
		long attrID;

		Registration(int type, Object handler, String className, String attrName, long classID, long attrID)
		{
			this.type = type;
			this.handler = handler;
			this.className = className;
			this.attrName = attrName;
			this.classID = classID;
			this.attrID = attrID;
		}

		boolean same(Registration r)
		{
			return r.type == type && r.handler == handler && eq(r.className, className) && eq(r.attrName, attrName)
					&& r.classID == classID && r.attrID == attrID;
		}

		private static boolean eq(String a, String b)
		{
			return a == null ? b == null : a.equalsIgnoreCase(b);
		}
	}

	private static List registrations = new ArrayList();
	private static LinkedList queue = new LinkedList();
	private static Thread worker;

	public static void register(int type, Object handler, String className, String attrName, long classID, long attrID)
	{
		Registration r = new Registration(type, handler, className, attrName, classID, attrID);
		synchronized (registrations)
		{
			registrations.add(r);
		}
	}

	public static void unregister(int type, Object handler, String className, String attrName, long classID, long attrID)
	{
		Registration r = new Registration(type, handler, className, attrName, classID, attrID);
		synchronized (registrations)
		{
			for (Iterator i = registrations.iterator(); i.hasNext();)
			{
				if (((Registration) i.next()).same(r))
				{
					i.remove();
					break;
				}
			}
		}
	}

	private static List matching(int type)
	{
		List out = new ArrayList();
		synchronized (registrations)
		{
			for (Iterator i = registrations.iterator(); i.hasNext();)
			{
				Registration r = (Registration) i.next();
				if (r.type == type)
					out.add(r);
			}
		}
		return out;
	}

	/**
	 * Whether a registration's class is the entry's class or one of its super classes.
	 */
	private static boolean classMatches(Directory d, Registration r, Directory.Op op)
	{
		if (r.className == null && r.classID == -1)
			return true;
		List lineage = d.schema.lineage(op.className);
		for (int i = 0; i < lineage.size(); i++)
		{
			Schema.ClassDef c = (Schema.ClassDef) lineage.get(i);
			if (c.name.equalsIgnoreCase(r.className) || c.id == r.classID)
				return true;
		}
		return false;
	}

	/**
	 * The deliveries of a write: value events, then the entry event.
	 */
	public static void post(Directory d, Directory.Op op)
	{
		final List calls = new ArrayList();
		for (int k = 0; k < op.changes.size(); k++)
		{
			Directory.Change c = (Directory.Change) op.changes.get(k);
			int type = c.added ? 5 : 6;
			List regs = matching(type);
			for (int i = 0; i < regs.size(); i++)
			{
				Registration r = (Registration) regs.get(i);
				if (!(r.handler instanceof ValueEventHandler) || !classMatches(d, r, op))
					continue;
				if (r.attrName == null ? r.attrID != c.attrID : !r.attrName.equalsIgnoreCase(c.value.attributeName))
					continue;
				JCValue v = c.value;
				DSEValueTimeStamp ts = v.timestamp == null ? null
						: new DSEValueTimeStamp(v.timestamp.seconds, v.timestamp.replicaNumber, v.timestamp.event);
				Object value = v.syntax == 9 ? (Object) new DSEValueOctetString(((JCOctetstringValue) v).getOctets()) : Values.copy(v);
				calls.add(new Object[] { r.handler, Integer.valueOf(type), new DSEValueInfo(op.entryID, c.attrID, v.syntax, ts, value) });
			}
		}
		if (op.stateWritten)
		{
			List regs = matching(215);
			for (int i = 0; i < regs.size(); i++)
			{
				Registration r = (Registration) regs.get(i);
				if (r.handler instanceof EntryEventHandler && classMatches(d, r, op))
					calls.add(new Object[] { r.handler, Integer.valueOf(215), new DSEEntryInfo(op.entryID) });
			}
		}
		deliver(calls);
	}

	/**
	 * A schema change: 116 attribute defined, 117 attribute removed, 118 class defined, 119 class
	 * removed, 120 class changed.
	 */
	public static void postSchema(int type)
	{
		List calls = new ArrayList();
		List regs = matching(type);
		for (int i = 0; i < regs.size(); i++)
		{
			Registration r = (Registration) regs.get(i);
			if (r.handler instanceof EventHandler)
				calls.add(new Object[] { r.handler, Integer.valueOf(type), null });
		}
		deliver(calls);
	}

	private static void deliver(List calls)
	{
		if (calls.isEmpty())
			return;
		if (Boolean.getBoolean("nds.stub.syncEvents"))
		{
			call(calls);
			return;
		}
		synchronized (queue)
		{
			queue.add(calls);
			if (worker == null)
			{
				worker = new Thread("directory events")
				{
					public void run()
					{
						while (true)
						{
							List next;
							synchronized (queue)
							{
								while (queue.isEmpty())
								{
									try
									{
										queue.wait();
									}
									catch (InterruptedException e)
									{
										return;
									}
								}
								next = (List) queue.removeFirst();
							}
							call(next);
						}
					}
				};
				worker.setDaemon(true);
				worker.start();
			}
			queue.notifyAll();
		}
	}

	private static void call(List calls)
	{
		for (int i = 0; i < calls.size(); i++)
		{
			Object[] c = (Object[]) calls.get(i);
			int type = ((Integer) c[1]).intValue();
			try
			{
				if (c[0] instanceof ValueEventHandler && c[2] instanceof DSEValueInfo)
					((ValueEventHandler) c[0]).handleEvent(type, (DSEValueInfo) c[2], 0);
				else if (c[0] instanceof EntryEventHandler && c[2] instanceof DSEEntryInfo)
					((EntryEventHandler) c[0]).handleEvent(type, (DSEEntryInfo) c[2], 0);
				else if (c[0] instanceof EventHandler)
					((EventHandler) c[0]).handleEvent(type, null, 0, type, false);
			}
			catch (Throwable t)
			{
				System.err.println("directory event " + type + ": handler failed: " + t);
			}
		}
	}
}
