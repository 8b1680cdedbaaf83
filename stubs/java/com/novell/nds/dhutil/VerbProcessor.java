// Stand-in for the directory server host's utility library (com.novell.nds.dhutil): routes the
// client request verbs (120, 121) to the Java handlers registered for them.
package com.novell.nds.dhutil;

import java.util.HashMap;
import java.util.Map;

public class VerbProcessor
{
	private static Map handlers = new HashMap();

	public static void initialize()
	{
	}

	public static void cleanup()
	{
		synchronized (handlers)
		{
			handlers.clear();
		}
	}

	public static void registerHandler(VerbHandler handler, int verb)
	{
		synchronized (handlers)
		{
			handlers.put(Integer.valueOf(verb), handler);
		}
	}

	public static void unregisterHandler(int verb)
	{
		synchronized (handlers)
		{
			handlers.remove(Integer.valueOf(verb));
		}
	}

	/**
	 * The handler of a verb, or null.
	 */
	public static VerbHandler getHandler(int verb)
	{
		synchronized (handlers)
		{
			return (VerbHandler) handlers.get(Integer.valueOf(verb));
		}
	}
}
