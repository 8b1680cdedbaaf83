// Stand-in for the directory server host's utility library (com.novell.nds.dhutil): the
// server's own name services (server DN, entry ID <-> slash name, schema ID <-> name), on the
// in-memory directory of this JVM.
package com.novell.nds.dhutil;

import novell.jclient.JCException;
import novell.jclient.stub.Directory;
import novell.jclient.stub.Schema;

public class DDSServ
{
	public static class ServerInfo
	{
		private String dn;

		ServerInfo(String dn)
		{
			this.dn = dn;
		}

		/**
		 * Typed dot form with the tree, e.g. "CN=server.O=system.T=TREE.".
		 */
		public String getDN()
		{
			return dn;
		}
	}

	public static ServerInfo getServerInfo(boolean a, boolean b) throws DSErr
	{
		Directory d = Directory.get();
		return new ServerInfo(name(d, d.serverID, "10..+=*\\"));
	}

	/**
	 * form 0 "\TREE\system\jdoe", 16 "\T=TREE\O=system\CN=jdoe".
	 */
	public static String getLocalEntryName(long id, int form) throws DSErr
	{
		return name(Directory.get(), id, form == 16 ? "10.\\+=*'" : "00.\\+=*'");
	}

	private static String name(Directory d, long id, String delims) throws DSErr
	{
		d.lock.readLock().lock();
		try
		{
			return d.dnOf(id, delims);
		}
		catch (JCException e)
		{
			throw new DSErr(e.getErrorCode());
		}
		finally
		{
			d.lock.readLock().unlock();
		}
	}

	public static long getLocalEntryID(String slashDN) throws DSErr
	{
		Directory d = Directory.get();
		d.lock.readLock().lock();
		try
		{
			return d.lookup(slashDN, "00.\\+=*'", null);
		}
		catch (JCException e)
		{
			throw new DSErr(e.getErrorCode());
		}
		finally
		{
			d.lock.readLock().unlock();
		}
	}

	public static String getLocalSchemaName(long id) throws DSErr
	{
		return getLocalSchemaName(id, false);
	}

	/**
	 * specials: also the pseudo attributes [Entry Rights], [All Attributes Rights], [Anything]
	 * and [Nothing].
	 */
	public static String getLocalSchemaName(long id, boolean specials) throws DSErr
	{
		if (specials)
		{
			if (id == -16777211)
				return "[Entry Rights]";
			if (id == -16777209)
				return "[All Attributes Rights]";
			if (id == -16777196)
				return "[Anything]";
			if (id == -16777195)
				return "[Nothing]";
		}
		Directory d = Directory.get();
		d.lock.readLock().lock();
		try
		{
			String name = d.schema.nameOf(id);
			if (name == null)
				throw new DSErr(-603);
			return name;
		}
		finally
		{
			d.lock.readLock().unlock();
		}
	}

	public static long getLocalClassID(String className) throws DSErr
	{
		Directory d = Directory.get();
		d.lock.readLock().lock();
		try
		{
			Schema.ClassDef c = d.schema.cls(className);
			if (c == null)
				throw new DSErr(-604);
			return c.id;
		}
		finally
		{
			d.lock.readLock().unlock();
		}
	}

	public static long getLocalAttributeID(String attrName) throws DSErr
	{
		Directory d = Directory.get();
		d.lock.readLock().lock();
		try
		{
			Schema.AttrDef a = d.schema.attr(attrName);
			if (a == null)
				throw new DSErr(-603);
			return a.id;
		}
		finally
		{
			d.lock.readLock().unlock();
		}
	}
}
