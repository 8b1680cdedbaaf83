package com.novell.nds.dirxml.engine;

import java.util.Hashtable;

/**
 * Maintains information that is accessible globally to the driver via its
 * ThreadGroup.
 * 
 */
public abstract class ThreadGroupVars
{
	/** Identifier for the ThreadProxyGroup */
	public static final String THREAD_PROXY_GROUP = "threadProxyGroup";

	/** Table of all ThreadGroups and their associated global variables */
	static Hashtable threadGroupTable = new Hashtable();

	/**
	 * Returns the true effective thread group to be used for thread var
	 * notation. If there is a proxy group set, it will be returned. Otherwise
	 * the current thread group will be returned.
	 * 
	 * @return the thread proxy group or the current thread group if one is not
	 *         set.
	 */
	protected static ThreadGroup getEffectiveThreadGroup()
	{
		// Use the proxy group if there is one or else use current thread group.
		ThreadGroup tg = getThreadProxyGroup();
		// A proxy group, when set in ThreadVars, takes priority, so the worker threads that share
		// it share its variables.
		if (tg == null)
			tg = Thread.currentThread().getThreadGroup();
		return tg;
	}

	/**
	 * Returns the ThreadProxyGroup for the current thread
	 * 
	 * @return the ThreadProxyGroup
	 */
	public static ThreadGroup getThreadProxyGroup()
	{
		return (ThreadGroup) ThreadVars.get(THREAD_PROXY_GROUP);
	}

	/**
	 * Sets the ThreadProxyGroup for the current thread
	 * 
	 * @param tg
	 *            the ThreadGroup to proxy
	 * @return the value returned by ThreadVars.put for the proxy group
	 */
	public static ThreadGroup setThreadProxyGroup(ThreadGroup tg)
	{
		return (ThreadGroup) ThreadVars.put(THREAD_PROXY_GROUP, tg);
	}

	/**
	 * Adds a key/value pair to the thread variable table associated with the
	 * effective ThreadGroup of the current thread, if the value is null the key will be
	 * removed
	 * 
	 * @param key
	 *            the element key
	 * @param value
	 *            the element value
	 * @return the previous value of the specified key in this hashtable, or null
	 *         if it did not have one
	 */
	public static synchronized Object put(Object key, Object value)
	{
		return put(getEffectiveThreadGroup(), key, value);
	}

	/**
	 * Returns the value corresponding to the key in the thread global table of
	 * the current thread
	 * 
	 * @param key
	 *            the element key
	 * @return the value or null if it has not value
	 */
	public static synchronized Object get(Object key)
	{
		return get(getEffectiveThreadGroup(), key);
	}

	/**
	 * Append a key/value pair to the thread variable table associated with a
	 * thread group, if the value is null the key will be removed
	 * 
	 * @param tg
	 *            the ThreadGroup to set the variable
	 * @param key
	 *            the element key
	 * @param value
	 *            the element value
	 * @return the previous value of the specified key in this hashtable, or null
	 *         if it did not have one
	 */
	public static synchronized Object put(ThreadGroup tg, Object key,
			Object value)
	{
		// Storing null removes the key, since Hashtable cannot hold null values.
		if (value == null)
			return remove(tg, key);

		Hashtable var = (Hashtable) threadGroupTable.get(tg);

		if (var == null)
		{
			var = new Hashtable();
			threadGroupTable.put(tg, var);
		}
		// Group tables are created lazily and stay in the global table until removeAll or clear,
		// holding a reference to their ThreadGroup.
		return var.put(key, value);
	}

	/**
	 * Returns the value corresponding to the key in the thread global table of
	 * a specific thread group. If that table does not have the value, the
	 * parent's table is queried.
	 * 
	 * @param tg
	 *            the ThreadGroup to retrieve the variable from
	 * @param key
	 *            the element key
	 * @return the value or null if it has not value
	 */
	public static synchronized Object get(ThreadGroup tg, Object key)
	{
		Hashtable ht = (Hashtable) threadGroupTable.get(tg);
		Object val = null;

		if (ht != null)
			val = ht.get(key);

		if (val == null)
		{
			// A lookup miss walks up the parent groups, so values set on an ancestor group are
			// inherited; a null stored value cannot hide a parent's value.
			if ((tg = tg.getParent()) != null)
				val = get(tg, key);
		}

		return val;
	}

	/**
	 * Removes any the key/value pair associated with the key from the thread's
	 * group thread variable table
	 * 
	 * @param key
	 *            the element key
	 * @return the previous value of the specified key in this hashtable, or null
	 *         if it did not have one
	 */
	public static synchronized Object remove(Object key)
	{
		return remove(getEffectiveThreadGroup(), key);
	}

	/**
	 * Remove any key/value pair associated to the key from a thread variable
	 * table associated with a thread group
	 * 
	 * @param tg
	 *            the ThreadGroup to set the variable
	 * @param key
	 *            the element key
	 * @return the previous value of the specified key in this hashtable, or null
	 *         if it did not have one
	 */
	public static synchronized Object remove(ThreadGroup tg, Object key)
	{
		// Removal touches only this group's table and leaves values inherited from parent groups
		// unchanged.
		Hashtable var = (Hashtable) threadGroupTable.get(tg);
		if (var != null)
			return var.remove(key);

		return null;
	}

	/**
	 * Removes any key/value pairs associated with the map for the effective
	 * ThreadGroup of the current thread
	 */
	public static synchronized void removeAll()
	{
		removeAll(getEffectiveThreadGroup());
	}

	/**
	 * Removes any key/value pairs associated with the map for the specified
	 * ThreadGroup
	 * 
	 * @param tg
	 *            the ThreadGroup for which to remove all matching key/value
	 *            elements
	 */
	public static synchronized void removeAll(ThreadGroup tg)
	{
		threadGroupTable.remove(tg);
	}

	/** Clears all key/value pairs from the map */
	public static synchronized void clear()
	{
		threadGroupTable.clear();
	}
}
