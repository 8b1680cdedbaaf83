package com.novell.nds.dirxml.driver;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides support for thread-local and thread-group-local data.
 * <p>
 * This class provides support for putting and getting objects to and from a thread-local
 * and thread-group-local based <code>Hashtable</code>.
 * <p>
 *
 */
public abstract class ThreadGroupLocal
{
   /**
    * Block constructor to prevent instantiation.
    */
   private ThreadGroupLocal()
   {
      // no-op
   }

   /**
    * Returns the ThreadGroup to be used for put and get operations.  If a proxy group is
    * defined, it supersedes the ThreadGroup of the current Thread.
    */
   private static ThreadGroup getEffectiveThreadGroup()
   {
      // The proxy is kept per thread, so each thread can act for a different group.
      ThreadGroup proxyGroup = getThreadProxyGroup();
      ThreadGroup group =
         proxyGroup == null ? Thread.currentThread().getThreadGroup() : proxyGroup;
      return group;
   }

   /**
    * Thread-local Thread Property key name that identifies the proxy ThreadGroup.
    */
   private static final String THREAD_PROXY_GROUP = "threadProxyGroup";

   /**
    * Returns the ThreadGroup set via setThreadProxyGroup() for this Thread.
    */
   public static ThreadGroup getThreadProxyGroup()
   {
      return (ThreadGroup) threadLocalGet(THREAD_PROXY_GROUP);
   }

   /**
    * Set the ThreadGroup to be used by this Thread for put and get operations.
    * @param proxy the ThreadGroup to use on putting or getting a value in the
    * <code>Hashtable</code> associated with the ThreadGroup.
    * @return the previous proxy for this thread as set by a prior call to this
    * method, or null if there is not one.
    */
   public static ThreadGroup setThreadProxyGroup(ThreadGroup proxy)
   {
      // A proxy equal to the thread's own group or null behaves the same as no proxy, so the entry
      // is removed; the previous proxy is returned.
      if ((proxy == Thread.currentThread().getThreadGroup()) || (proxy == null))
      {
         ThreadGroup prev = (ThreadGroup) threadLocalGet(THREAD_PROXY_GROUP);
         threadLocalRemove(THREAD_PROXY_GROUP);
         return prev;
      }
      else
      {
         return (ThreadGroup) threadLocalPut(THREAD_PROXY_GROUP, proxy);
      }
   }

   /**
    * Put an object to the thread-group-local
    * <code>Hashtable</code>.  If <code>value</code> is <code>null</code>, then
    * the key is removed from the current thread-group-local
    * <code>Hashtable</code> instead.
    * @param key the key object used by <code>Hashtable.put()</code>.
    * @param value the value object used by <code>Hashtable.put()</code>.
    */
   public synchronized static Object put(Object key, Object value)
   {
      // Hashtable rejects null values, so a null value means removal.
      if (value == null) return remove(key);
      Hashtable threadProxyTable = (Hashtable) threadGroupTable.get(getEffectiveThreadGroup());
      if (threadProxyTable == null)
      {
         threadProxyTable = new Hashtable();
         // The effective group cannot change inside this synchronized method, since the proxy is
         // per thread.
         threadGroupTable.put(getEffectiveThreadGroup() , threadProxyTable);
      }
      return threadProxyTable.put(key, value);
   }

   /**
    * Get the object in the <code>Hashtable</code> associated with the
    * <code>ThreadGroup</code> of the calling <code>Thread</code>.  If an object
    * put by this thread-group-local context is not found, then forward the get
    * call to the parent <code>ThreadGroup</code> and continue until an object is
    * found; otherwise, return null.
    * @param key the key object used by <code>Hashtable.put()</code>.
    * @return the value object obtained from <code>Hashtable.get()</code>.
    */
   public synchronized static Object get(Object key)
   {
      ThreadGroup threadProxyGroup = getEffectiveThreadGroup();
      Object returnValue = null;
      // Parent groups are searched until a value is found; no null is ever stored, so null means
      // absent at that level. The root group's parent is null, which ends the walk.
      while ((returnValue == null) && (threadProxyGroup != null))
      {
         Hashtable threadProxyTable = (Hashtable) threadGroupTable.get(threadProxyGroup);
         if (threadProxyTable != null)
         {
            returnValue = threadProxyTable.get(key);
         }
         threadProxyGroup = threadProxyGroup.getParent();
      }
      return returnValue;
   }

   /**
    * Remove the object in the <code>Hashtable</code> associated with the
    * <code>ThreadGroup</code> of the calling <code>Thread</code>.  If an object
    * put by this thread-group-local context does not exist, then remove() does
    * nothing; otherwise, remove the object in the table.
    * @param key the key object used by <code>Hashtable.put()</code>.
    * @return the value object obtained from <code>Hashtable.get()</code>.
    */
   public synchronized static Object remove(Object key)
   {
      // Removes only from the effective group; a value with the same key in a parent group stays
      // visible to get.
      Hashtable threadProxyTable = (Hashtable) threadGroupTable.get(getEffectiveThreadGroup());
      if (threadProxyTable != null)
      {
         return threadProxyTable.remove(key);
      }
      else
      {
         return null;
      }
   }

   /**
    * Removes the hash table of the effective thread group from the main hash table.
    */
   public synchronized static void removeAll()
   {
      threadGroupTable.remove(getEffectiveThreadGroup());
   }

   /**
    * Cleans up all reference to this thread group.
    */
   public synchronized static void cleanup()
   {
      // Drops the effective group's table and the thread-local tables of threads whose own group
      // equals the effective group.
      removeAll();
      ThreadGroup threadGroup = getEffectiveThreadGroup();
      Enumeration threads = threadTable.keys();
      // Matches are collected first and removed afterwards, so the key enumeration is not walked
      // while the table changes.
      Vector garbageThreads = new Vector();
      while (threads.hasMoreElements())
      {
         Thread thread = (Thread) threads.nextElement();
         if (thread.getThreadGroup() == threadGroup)
         {
            garbageThreads.addElement(thread);
         }
      }
      for (int i = 0; i < garbageThreads.size(); i++)
      {
         threadTable.remove(garbageThreads.elementAt(i));
      }
   }

   /**
    * Table of the thread-group-local <code>Hashtable</code> objects, keyed by
    * <code>ThreadGroup</code>.
    */
   private static Hashtable threadGroupTable = new Hashtable();

   /**
    * Table of the thread-local <code>Hashtable</code> objects, keyed by
    * <code>Thread</code>.
    */
   private static Hashtable threadTable = new Hashtable();

   private static Object threadLocalPut(Object key, Object value)
   {
      // A null value means removal, since Hashtable rejects null values.
      if (value == null) return threadLocalRemove(key);
      Hashtable threadProxyTable = (Hashtable) threadTable.get(Thread.currentThread());
      if (threadProxyTable == null)
      {
         threadProxyTable = new Hashtable();
         threadTable.put(Thread.currentThread() , threadProxyTable);
      }
      return threadProxyTable.put(key, value);
   }

   private static Object threadLocalGet(Object key)
   {
      Object returnValue = null;
      Hashtable threadProxyTable = (Hashtable) threadTable.get(Thread.currentThread());
      if (threadProxyTable != null)
      {
         returnValue = threadProxyTable.get(key);
      }
      return returnValue;
   }

   private static Object threadLocalRemove(Object key)
   {
      Thread thread = Thread.currentThread();
      Object returnValue = null;
      Hashtable threadProxyTable = (Hashtable) threadTable.get(Thread.currentThread());
      if (threadProxyTable != null)
      {
         returnValue = threadProxyTable.remove(key);
         // An empty per-thread table is removed so threadTable keeps no reference to the Thread.
         if (threadProxyTable.size() == 0)
         {
            threadTable.remove(thread);
         }
      }
      return returnValue;
   }
}
