// Part of the stand-in for the directory server host: the event capture. Each write that passes
// a driver's filter (DirXML-DriverFilter, or without one its subscriber's and publisher's older
// filters upgraded as the engine reads them: classes with subscriber "sync", attributes with
// subscriber "sync" or "notify") is appended to that driver's event cache file (CacheFile), in
// the record format engine.event.DSEEventInfo and CacheWalker read. A write made by a thread
// registered for a driver (ConfigAbstraction.setDriverThreadID) is not fed back to that driver.
package novell.jclient.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.novell.nds.dirxml.engine.rules.util.FilterUpgrader;

import novell.jclient.JCAclValue;
import novell.jclient.JCBacklinkValue;
import novell.jclient.JCBooleanValue;
import novell.jclient.JCCounterValue;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEmailValue;
import novell.jclient.JCException;
import novell.jclient.JCFaxnumberValue;
import novell.jclient.JCHoldValue;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCIntervalValue;
import novell.jclient.JCNetaddressValue;
import novell.jclient.JCNetworkAddress;
import novell.jclient.JCOctetlistValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCPathValue;
import novell.jclient.JCReplicapointerValue;
import novell.jclient.JCTimeValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCTimestampValue;
import novell.jclient.JCTypednameValue;
import novell.jclient.JCUnknownValue;
import novell.jclient.JCValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EventCapture
{
	/** driver ID → Object[] { filter bytes (filterOf), Map class (lower case) → Map attribute → Boolean } */
	private static Map filters = new HashMap();

	public static void record(Directory d, Directory.Op op)
	{
		d.lock.readLock().lock();
		try
		{
			for (Iterator i = new ArrayList(d.entries.values()).iterator(); i.hasNext();)
			{
				Directory.Entry driver = (Directory.Entry) i.next();
				if (!"DirXML-Driver".equalsIgnoreCase(driver.baseClass) || driver.id == op.driverThreadID)
					continue;
				byte[][] filter = filterOf(d, driver);
				if (filter == null)
					continue;
				Map attrs = classFilter(driver.id, filter, d.schema.lineage(op.className));
				if (attrs == null)
					continue;
				byte[] records = records(d, op, driver, attrs);
				if (records != null)
					CacheFile.append(driver.id, records);
			}
		}
		catch (Exception e)
		{
			System.err.println("event capture: " + e);
		}
		finally
		{
			d.lock.readLock().unlock();
		}
	}

	/**
	 * A resync of a driver: one resync-entry record (type 8) per entry of a class it
	 * synchronizes.
	 */
	public static void resync(Directory d, long driverID)
	{
		d.lock.readLock().lock();
		try
		{
			byte[][] filter = filterOf(d, d.entry(driverID));
			if (filter == null)
				return;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			long seconds = System.currentTimeMillis() / 1000;
			int n = 0;
			for (Iterator i = d.entries.values().iterator(); i.hasNext();)
			{
				Directory.Entry e = (Directory.Entry) i.next();
				if (classFilter(driverID, filter, d.schema.lineage(e.baseClass)) == null)
					continue;
				Buffer b = new Buffer();
				b.string("resync#" + seconds + "#" + (++n));
				b.u32(e.id);
				b.u8(0);
				out.write(record(8, new JCTimestamp(new java.util.Date(seconds * 1000), 1, n), b));
			}
			if (out.size() > 0)
				CacheFile.append(driverID, out.toByteArray());
		}
		catch (Exception e)
		{
			System.err.println("event capture: " + e);
		}
		finally
		{
			d.lock.readLock().unlock();
		}
	}

	/**
	 * A migrate from the application: one migrate-app record (type 9) carrying the query
	 * document.
	 */
	public static void migrate(Directory d, long driverID, byte[] query) throws IOException, JCException
	{
		d.entry(driverID);
		Buffer b = new Buffer();
		b.octets(query);
		CacheFile.append(driverID, record(9, new JCTimestamp(new java.util.Date(), 1, 1), b));
	}

	/**
	 * { the driver's DirXML-DriverFilter } or, when it has none, { null, its subscriber's,
	 * its publisher's }, as ConfigAbstraction.getFilterDocument reads them; null when there is
	 * none.
	 */
	private static byte[][] filterOf(Directory d, Directory.Entry driver) throws JCException
	{
		Object[] stream = (Object[]) driver.streams.get("dirxml-driverfilter");
		if (stream != null && ((byte[]) stream[1]).length > 0)
			return new byte[][] { (byte[]) stream[1] };
		byte[][] filter = new byte[3][];
		for (Iterator i = driver.children.iterator(); i.hasNext();)
		{
			Directory.Entry c = d.entry(((Long) i.next()).longValue());
			int k = "DirXML-Subscriber".equalsIgnoreCase(c.baseClass) ? 1 : "DirXML-Publisher".equalsIgnoreCase(c.baseClass) ? 2 : 0;
			stream = (Object[]) c.streams.get("dirxml-driverfilter");
			if (k > 0 && stream != null)
				filter[k] = (byte[]) stream[1];
		}
		return filter[1] == null && filter[2] == null ? null : filter;
	}

	/**
	 * The attribute filter of the first class of the lineage that the driver synchronizes, or
	 * null.
	 */
	private static Map classFilter(long driverID, byte[][] filterXml, List lineage) throws Exception
	{
		Map classes;
		synchronized (filters)
		{
			Object[] cached = (Object[]) filters.get(Long.valueOf(driverID));
			if (cached == null || !java.util.Arrays.deepEquals((byte[][]) cached[0], filterXml))
			{
				cached = new Object[] { filterXml, parse(filterXml) };
				filters.put(Long.valueOf(driverID), cached);
			}
			classes = (Map) cached[1];
		}
		for (int i = 0; i < lineage.size(); i++)
		{
			Map attrs = (Map) classes.get(((Schema.ClassDef) lineage.get(i)).name.toLowerCase());
			if (attrs != null)
				return attrs;
		}
		return null;
	}

	private static Map parse(byte[][] filterXml) throws Exception
	{
		Map classes = new HashMap();
		Element root;
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		if (filterXml.length == 1)
			root = f.newDocumentBuilder().parse(new ByteArrayInputStream(filterXml[0])).getDocumentElement();
		else
			root = new FilterUpgrader().upgradeFilters(filterXml[1], filterXml[2]).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element) || !"filter-class".equals(n.getNodeName()))
				continue;
			Element c = (Element) n;
			if (!"sync".equals(c.getAttribute("subscriber")))
				continue;
			Map attrs = new HashMap();
			for (Node a = c.getFirstChild(); a != null; a = a.getNextSibling())
			{
				if (!(a instanceof Element) || !"filter-attr".equals(a.getNodeName()))
					continue;
				String mode = ((Element) a).getAttribute("subscriber");
				if (mode.equals("sync") || mode.equals("notify"))
					attrs.put(((Element) a).getAttribute("attr-name").toLowerCase(), Boolean.TRUE);
			}
			classes.put(c.getAttribute("class-name").toLowerCase(), attrs);
		}
		return classes;
	}

	/**
	 * A transaction: the value records, then the entry record; null when a modify passes no
	 * attribute.
	 */
	private static byte[] records(Directory d, Directory.Op op, Directory.Entry driver, Map attrs)
		throws IOException, JCException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int values = 0;
		if (op.type == 3 || op.type == 4)
		{
			for (int i = 0; i < op.changes.size(); i++)
			{
				Directory.Change c = (Directory.Change) op.changes.get(i);
				if (!attrs.containsKey(c.value.attributeName.toLowerCase()))
					continue;
				Buffer b = new Buffer();
				b.u8(c.value.syntax);
				b.u32(c.attrID);
				body(d, b, c.value);
				out.write(record(c.added ? 1 : 2, op.timestamp, b));
				values++;
			}
			if (op.type == 4 && values == 0)
				return null;
		}
		Buffer b = new Buffer();
		b.u32(op.entryID);
		b.u32(op.classID);
		b.string(op.dn);
		String driverDN = d.dnOf(driver.id, Directory.CANON);
		List assoc = new ArrayList();
		for (int i = 0; i < op.associations.size(); i++)
		{
			JCPathValue p = (JCPathValue) op.associations.get(i);
			if (driverDN.equalsIgnoreCase(p.getVolumeDN()))
				assoc.add(p);
		}
		b.varlen(assoc.size());
		for (int i = 0; i < assoc.size(); i++)
		{
			b.u32(((JCPathValue) assoc.get(i)).getNameSpace());
			b.string(((JCPathValue) assoc.get(i)).getVolumePath());
		}
		b.string(op.eventID != null ? op.eventID
				: "host#" + (op.timestamp.seconds.getTime() / 1000) + "#" + op.timestamp.event);
		if (op.type == 6 || op.type == 7)
			b.string(op.oldDN);
		b.u8(0);
		out.write(record(op.type, op.timestamp, b));
		return out.toByteArray();
	}

	private static byte[] record(int type, JCTimestamp ts, Buffer payload) throws IOException
	{
		Buffer b = new Buffer();
		b.write(new byte[] { 'a', 'Z', 'b', 'Y' });
		b.u8(type);
		b.u8(1);
		b.u32(ts.seconds.getTime() / 1000);
		b.u16(ts.event);
		b.write(payload.toByteArray());
		Buffer r = new Buffer();
		r.u32(b.size());
		r.write(b.toByteArray());
		return r.toByteArray();
	}

	private static long idOf(Directory d, String dn)
	{
		try
		{
			return d.lookup(dn, Directory.CANON, null);
		}
		catch (Exception e)
		{
			return 0xFFFFFFFFL;
		}
	}

	/**
	 * The value body by syntax, as DSEAttributeValueFactory reads it.
	 */
	private static void body(Directory d, Buffer b, JCValue v) throws IOException
	{
		String[] parts = Values.parts(v);
		switch (v.syntax)
		{
		case 2:
		case 3:
		case 4:
		case 5:
		case 10:
			b.string(parts.length > 0 ? parts[0] : "");
			break;
		case 7:
			b.u32(((JCBooleanValue) v).getState() ? 1 : 0);
			break;
		case 8:
			b.u32(((JCIntegerValue) v).getInteger());
			break;
		case 22:
			b.u32(((JCCounterValue) v).getCounter());
			break;
		case 24:
			b.u32(((JCTimeValue) v).getTime());
			break;
		case 27:
			b.u32(((JCIntervalValue) v).getInterval());
			break;
		case 0:
			b.octets(((JCUnknownValue) v).getData());
			break;
		case 9:
			b.octets(((JCOctetstringValue) v).getOctets());
			break;
		case 1:
		{
			String dn = ((JCDistnameValue) v).getDistname();
			b.u32(idOf(d, dn));
			b.string(dn);
			break;
		}
		case 15:
		{
			JCPathValue p = (JCPathValue) v;
			b.u32(idOf(d, p.getVolumeDN()));
			b.string(p.getVolumeDN());
			b.u32(p.getNameSpace());
			b.string(p.getVolumePath());
			break;
		}
		case 16:
		{
			JCReplicapointerValue r = (JCReplicapointerValue) v;
			b.u32(idOf(d, r.getServerDN()));
			b.string(r.getServerDN());
			b.u32(r.getReplicaType());
			b.u32(r.getReplicaNumber());
			JCNetworkAddress[] a = r.getReferral() == null ? new JCNetworkAddress[0] : r.getReferral().getReferral();
			b.varlen(a.length);
			for (int i = 0; i < a.length; i++)
			{
				b.u32(a[i].getType());
				b.octets(a[i].getAddress());
			}
			break;
		}
		case 17:
		{
			JCAclValue a = (JCAclValue) v;
			b.u32(idOf(d, a.getTrusteeDN()));
			b.string(a.getTrusteeDN());
			b.u32(schemaID(d, a.getAttributeName()));
			b.u32(a.getPrivileges());
			break;
		}
		case 23:
		{
			JCBacklinkValue l = (JCBacklinkValue) v;
			b.u32(idOf(d, l.getServerDN()));
			b.string(l.getServerDN());
			b.u32(l.getRemoteID());
			break;
		}
		case 25:
		{
			JCTypednameValue t = (JCTypednameValue) v;
			b.u32(idOf(d, t.getEntryDN()));
			b.string(t.getEntryDN());
			b.u32(t.getLevel());
			b.u32(t.getInterval());
			break;
		}
		case 26:
		{
			JCHoldValue h = (JCHoldValue) v;
			b.u32(idOf(d, h.getEntryDN()));
			b.string(h.getEntryDN());
			b.u32(h.getAmount());
			break;
		}
		case 6:
		case 18:
			b.varlen(parts.length);
			for (int i = 0; i < parts.length; i++)
				b.string(parts[i]);
			break;
		case 13:
		{
			byte[][] o = ((JCOctetlistValue) v).getOctetstrings();
			int n = 0;
			for (int i = 0; o != null && i < o.length; i++)
				if (o[i] != null)
					n++;
			b.varlen(n);
			for (int i = 0; o != null && i < o.length; i++)
				if (o[i] != null)
					b.octets(o[i]);
			break;
		}
		case 11:
		{
			JCFaxnumberValue f = (JCFaxnumberValue) v;
			b.string(f.getTelephoneNumber());
			b.varlen(f.getBitCount());
			b.octets(f.getBitString());
			break;
		}
		case 12:
		{
			JCNetworkAddress a = ((JCNetaddressValue) v).getAddress();
			b.u32(a == null ? 0 : a.getType());
			b.octets(a == null ? null : a.getAddress());
			break;
		}
		case 14:
			b.u32(((JCEmailValue) v).getType());
			b.string(((JCEmailValue) v).getAddress());
			break;
		case 19:
		{
			JCTimestampValue t = (JCTimestampValue) v;
			b.u32(t.getSeconds());
			b.u16(t.getReplica());
			b.u16(t.getEventID());
			break;
		}
		case 20:
			b.u32(schemaID(d, parts.length > 0 ? parts[0] : ""));
			break;
		default:
			b.octets(new byte[0]);
			break;
		}
	}

	private static long schemaID(Directory d, String name)
	{
		if ("[Entry Rights]".equalsIgnoreCase(name))
			return -16777211;
		if ("[All Attributes Rights]".equalsIgnoreCase(name))
			return -16777209;
		Schema.AttrDef a = d.schema.attr(name);
		if (a != null)
			return a.id;
		Schema.ClassDef c = d.schema.cls(name);
		return c != null ? c.id : 0xFFFFFFFFL;
	}

	/** Big-endian writer of the cache primitives. */
	private static class Buffer
		extends ByteArrayOutputStream
	{
		void u8(int v)
		{
			write(v & 0xFF);
		}

		void u16(int v)
		{
			write((v >> 8) & 0xFF);
			write(v & 0xFF);
		}

		void u32(long v)
		{
			write((int) (v >> 24) & 0xFF);
			write((int) (v >> 16) & 0xFF);
			write((int) (v >> 8) & 0xFF);
			write((int) v & 0xFF);
		}

		/** The UTF-8 lead-byte length coding. */
		void varlen(int n)
		{
			if (n < 0x80)
			{
				write(n);
				return;
			}
			int count;
			int lead;
			if (n < 0x800)
			{
				count = 1;
				lead = 0xC0;
			}
			else if (n < 0x10000)
			{
				count = 2;
				lead = 0xE0;
			}
			else if (n < 0x200000)
			{
				count = 3;
				lead = 0xF0;
			}
			else if (n < 0x4000000)
			{
				count = 4;
				lead = 0xF8;
			}
			else
			{
				count = 5;
				lead = 0xFC;
			}
			write(lead | (n >>> (6 * count)));
			for (int i = count - 1; i >= 0; i--)
				write(0x80 | ((n >>> (6 * i)) & 0x3F));
		}

		void string(String s) throws UnsupportedEncodingException
		{
			byte[] utf8 = (s == null ? "" : s).getBytes("UTF-8");
			u8(0);
			varlen(utf8.length);
			write(utf8, 0, utf8.length);
		}

		void octets(byte[] o)
		{
			if (o == null)
				o = new byte[0];
			varlen(o.length);
			write(o, 0, o.length);
		}
	}
}
