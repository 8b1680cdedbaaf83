// Part of the stand-in for the directory server host: the client request verbs 120 (set) and
// 121 (get). The host answers the engine's own requests (first int32: 1 driver state, 2 driver
// set DN, 3 resync a driver, 4 DirXML-TimeStamp); every other request goes to the VerbHandler
// registered with VerbProcessor for the verb, a DSErr becoming the request's error.
package novell.jclient.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dhutil.VerbHandler;
import com.novell.nds.dhutil.VerbProcessor;
import com.novell.nds.dstrace.DDSTrace;
import com.novell.nds.wire.DSWire;

import novell.jclient.JCException;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCTimestampValue;
import novell.jclient.JCValue;

public class EngineVerbs
{
	private static final String SLASH = "00.\\+=*'";

	/**
	 * The reply of a request; throws the request's error.
	 */
	public static byte[] request(long clientID, int verb, byte[] request, int replyMax) throws JCException
	{
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(request);
			int major = request.length >= 4 ? DSWire.WGetInt32(in) : -1;
			if ((verb == 120 || verb == 121) && major >= 1 && major <= 4)
				return answer(verb, major, in);
			VerbHandler handler = VerbProcessor.getHandler(verb);
			if (handler == null)
				throw new JCException("ndsRequest", -641);
			return handler.processVerb(clientID, request, replyMax);
		}
		catch (DSErr e)
		{
			throw new JCException("ndsRequest", e.getCode());
		}
		catch (IOException e)
		{
			throw new JCException("ndsRequest", -641);
		}
	}

	private static byte[] answer(int verb, int major, ByteArrayInputStream in) throws IOException, JCException
	{
		Directory d = Directory.get();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DSWire.WGetInt32(in);
		if (major == 1)
		{
			DSWire.WGetInt32(in);
			if (verb == 121)
			{
				long id = d.lookup(DSWire.WGetString(in), SLASH, null);
				DSWire.WPutInt32(out, getState(d, id));
			}
			else
			{
				int state = DSWire.WGetInt32(in);
				long id = d.lookup(DSWire.WGetString(in), SLASH, null);
				d.modify(id, new JCValue[] { new JCIntegerValue("DirXML-State", 5, 0, new JCTimestamp(), state) }, SLASH, null);
				DSWire.WPutInt32(out, 0);
			}
		}
		else if (major == 2)
		{
			DSWire.WPutString(out, d.dnOf(driverSetID(d), SLASH));
		}
		else if (major == 3)
		{
			int action = DSWire.WGetInt32(in);
			long id = d.lookup(DSWire.WGetString(in), SLASH, null);
			DDSTrace.trace(217, 14, "Resync of driver " + d.dnOf(id, SLASH) + " requested (" + action + ")");
			EventCapture.resync(d, id);
			DSWire.WPutInt32(out, 0);
		}
		else
		{
			long id = DSWire.WGetInt32(in) & 0xFFFFFFFFL;
			long seconds = DSWire.WGetInt32(in) & 0xFFFFFFFFL;
			d.modify(id, new JCValue[] { new JCTimestampValue("DirXML-TimeStamp", 5, 0,
					new JCTimestamp(new Date(seconds * 1000), 1, 0), seconds, 0, 1) }, SLASH, null);
			DSWire.WPutInt32(out, 0);
		}
		return out.toByteArray();
	}

	private static int getState(Directory d, long id) throws JCException
	{
		try
		{
			JCValue[] v = d.read(id, new String[] { "DirXML-State" }, SLASH);
			return (int) ((JCIntegerValue) v[0]).getInteger();
		}
		catch (JCException e)
		{
			if (e.getErrorCode() != -603)
				throw e;
			return 0;
		}
	}

	/**
	 * The driver set of the server: the file's driver set, else the first DirXML-DriverSet.
	 */
	public static long driverSetID(Directory d) throws JCException
	{
		if (d.driverSetID != 0 && d.entries.containsKey(Long.valueOf(d.driverSetID)))
			return d.driverSetID;
		d.lock.readLock().lock();
		try
		{
			for (Iterator i = d.entries.values().iterator(); i.hasNext();)
			{
				Directory.Entry e = (Directory.Entry) i.next();
				if ("DirXML-DriverSet".equalsIgnoreCase(e.baseClass))
					return e.id;
			}
		}
		finally
		{
			d.lock.readLock().unlock();
		}
		throw new JCException("ndsRequest", -601);
	}
}
