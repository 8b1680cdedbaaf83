package com.novell.nds.dirxml.engine;

import java.util.Hashtable;

/**
 * Maintains variables that belong to the current thread only (the tracer of a
 * channel, the object being processed, the thread proxy group...).
 * 
 * The table is not inherited by threads the current thread starts, and it is
 * kept apart from ThreadGroupVars, which reads its proxy group from here.
 */
public abstract class ThreadVars
{
	/** Table of the variables of each thread */
	private static ThreadLocal threadTable = new ThreadLocal() {
		// Each thread gets its own empty Hashtable on its first access, so getTable never returns
		// null.
		protected Object initialValue()
		{
			return new Hashtable();
		}
	};

	/**
	 * Returns the variable table of the current thread
	 * 
	 * @return the table
	 */
	private static Hashtable getTable()
	{
		return (Hashtable) threadTable.get();
	}

	/**
	 * Adds a key/value pair to the variable table of the current thread, if
	 * the value is null the key will be removed
	 * 
	 * @param key
	 *            the element key
	 * @param value
	 *            the element value
	 * @return the previous value of the specified key, or null if it did not
	 *         have one
	 */
	public static Object put(Object key, Object value)
	{
		// Hashtable cannot hold null values, so a null value removes the key instead of storing
		// it.
		if (value == null)
			return remove(key);

		return getTable().put(key, value);
	}

	/**
	 * Returns the value corresponding to the key in the variable table of the
	 * current thread
	 * 
	 * @param key
	 *            the element key
	 * @return the value or null if it has no value
	 */
	public static Object get(Object key)
	{
		// A null key makes Hashtable throw NullPointerException here and in put and remove.
		return getTable().get(key);
	}

	/**
	 * Removes the key/value pair associated with the key from the variable
	 * table of the current thread
	 * 
	 * @param key
	 *            the element key
	 * @return the previous value of the specified key, or null if it did not
	 *         have one
	 */
	public static Object remove(Object key)
	{
		return getTable().remove(key);
	}

	/** Removes all key/value pairs of the current thread */
	public static void removeAll()
	{
		// Drops this thread's whole table. The next access on this thread starts again with a new
		// empty one.
		threadTable.remove();
	}
}
