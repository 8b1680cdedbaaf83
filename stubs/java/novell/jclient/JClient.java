// Stand-in for the directory client library (novell.jclient): the calls on the directory. Each
// acts on the current entry of the context, in the in-memory directory of this JVM
// (novell.jclient.stub.Directory).
package novell.jclient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import novell.jclient.stub.Directory;
import novell.jclient.stub.EngineVerbs;

public class JClient
{
	public static void initialize()
	{
		Directory.get();
	}

	/**
	 * Writes the directory back to its file.
	 */
	public static void cleanup()
	{
		if (!"false".equals(System.getProperty("nds.stub.save")))
			Directory.get().save();
	}

	public static JCValue[] readEntry(JCContext ctx, long infoType, JCReadFilter filter) throws JCException
	{
		String[] names = filter == null ? null : filter.attributeNames;
		return Directory.get().read(ctx.entryID, names, ctx.delims);
	}

	public static JCEntryInfo getEntryInfo(JCContext ctx, int infoFlags) throws JCException
	{
		return Directory.get().info(ctx.entryID, ctx.delims);
	}

	public static void modifyEntry(JCContext ctx, JCValue[] values) throws JCException
	{
		Directory.get().modify(ctx.entryID, values, ctx.delims, ctx.base);
	}

	/**
	 * Creates the entry under the context's entry; the context stays at the parent.
	 */
	public static void createEntry(JCContext parentCtx, String rdn, JCValue[] values) throws JCException
	{
		Directory.get().create(parentCtx.entryID, rdn, values, parentCtx.delims, parentCtx.base);
	}

	public static void removeEntry(JCContext ctx) throws JCException
	{
		Directory.get().remove(ctx.entryID);
	}

	public static void modifyRDN(JCContext ctx, String newRdn, boolean removeOld) throws JCException
	{
		Directory.get().rename(ctx.entryID, newRdn, removeOld, ctx.delims);
	}

	public static void moveEntry(JCContext entryCtx, JCContext newParentCtx, int flags, String newRdn) throws JCException
	{
		Directory.get().move(entryCtx.entryID, newParentCtx.entryID);
	}

	public static boolean compareAttribute(JCContext ctx, JCValue value) throws JCException
	{
		return Directory.get().compare(ctx.entryID, value, ctx.delims, ctx.base);
	}

	/**
	 * Calls back once per child of the filter's class; stops at a non-zero return.
	 */
	public static void listToCB(JCContext ctx, JCListFilter filter, int infoFlags, JCEntryInfoCB cb) throws JCException
	{
		Directory d = Directory.get();
		long[] ids = d.list(ctx.entryID, filter == null ? null : filter.className);
		for (int i = 0; i < ids.length; i++)
			if (cb.entryInfoCallback(ctx, d.info(ids[i], ctx.delims)) != 0)
				break;
	}

	public static JCAttributeDef[] readAttributeDef(JCContext ctx, int infoType, String[] names) throws JCException
	{
		return Directory.get().attributeDefs();
	}

	public static JCClassDef[] readClassDef(JCContext ctx, int infoType, String[] names) throws JCException
	{
		return Directory.get().classDefs();
	}

	/**
	 * A request to the server: the engine's own requests are answered by the host, the others
	 * go to the verb handler registered for the verb. Returns the reply length.
	 */
	public static int ndsRequest(JCContext ctx, int verb, int reqLen, byte[] req, int replyMax, byte[] reply) throws JCException
	{
		byte[] request = new byte[reqLen];
		System.arraycopy(req, 0, request, 0, reqLen);
		byte[] answer = EngineVerbs.request(ctx.identityID, verb, request, replyMax);
		if (answer == null)
			return 0;
		int n = Math.min(answer.length, reply.length);
		System.arraycopy(answer, 0, reply, 0, n);
		return n;
	}

	/**
	 * Opens a stream attribute of the current entry: mode 1 read (returns the length; -603 if
	 * absent, -602 if empty), 2 write.
	 */
	public static long openStream(JCContext ctx, String attrName, int mode) throws JCException
	{
		ctx.streamAttr = attrName;
		if (mode == 2)
		{
			Directory.get().entry(ctx.entryID);
			ctx.writeData = new ByteArrayOutputStream();
			ctx.readData = null;
			return 0;
		}
		byte[] data = Directory.get().getStream(ctx.entryID, attrName);
		if (data.length == 0)
			throw new JCException("openStream", -602);
		ctx.readData = data;
		ctx.writeData = null;
		return data.length;
	}

	public static int readStream(JCContext ctx, long offset, long length, byte[] buffer) throws JCException
	{
		if (ctx.readData == null)
			throw new JCException("readStream", -641);
		int n = (int) Math.max(0, Math.min(length, ctx.readData.length - offset));
		System.arraycopy(ctx.readData, (int) offset, buffer, 0, n);
		return n;
	}

	/**
	 * Writes at the offset; a write of length 0 at 0 truncates.
	 */
	public static void writeStream(JCContext ctx, long offset, long length, byte[] data) throws JCException
	{
		if (ctx.writeData == null)
			throw new JCException("writeStream", -641);
		byte[] current = ctx.writeData.toByteArray();
		int end = (int) (offset + length);
		byte[] next = new byte[length == 0 && offset == 0 ? 0 : Math.max(end, current.length)];
		System.arraycopy(current, 0, next, 0, Math.min(current.length, next.length));
		System.arraycopy(data, 0, next, (int) offset, (int) length);
		ctx.writeData.reset();
		ctx.writeData.write(next, 0, next.length);
	}

	/**
	 * Ends the stream; a written one is stored now.
	 */
	public static void closeStream(JCContext ctx) throws JCException
	{
		try
		{
			if (ctx.writeData != null)
				Directory.get().putStream(ctx.entryID, ctx.streamAttr, ctx.writeData.toByteArray());
		}
		finally
		{
			ctx.writeData = null;
			ctx.readData = null;
		}
	}

	static JCEntryIterator search(JCContext ctx, JCSearchFilter filter) throws JCException
	{
		Directory d = Directory.get();
		long[] ids = d.search(ctx.entryID, filter.scope, filter.expression, ctx.delims, ctx.base);
		String[] names = filter.rfilter == null ? null : filter.rfilter.attributeNames;
		List results = new ArrayList();
		for (int i = 0; i < ids.length; i++)
		{
			JCValue[] values = null;
			try
			{
				values = d.read(ids[i], names, ctx.delims);
			}
			catch (JCException e)
			{
				if (e.getErrorCode() != -603)
					throw e;
			}
			results.add(new JCEntryData(d.info(ids[i], ctx.delims), values));
		}
		return new JCEntryIterator(results);
	}
}
