// Part of the stand-in for the directory server host: the one in-memory directory of this JVM
// (entries, schema, reads, writes, searches), loaded from and saved to the file named by the
// system property nds.stub.file.
package novell.jclient.stub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import novell.jclient.JCAclValue;
import novell.jclient.JCAttributeDef;
import novell.jclient.JCBacklinkValue;
import novell.jclient.JCClassDef;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCException;
import novell.jclient.JCHoldValue;
import novell.jclient.JCPathValue;
import novell.jclient.JCReplicapointerValue;
import novell.jclient.JCSearchExp;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCTypednameValue;
import novell.jclient.JCValue;

/**
 * Keeps the directory as entries keyed by ID, linked parent to children. Each entry holds
 * attribute values under lower-case names, with DN fields stored in CANON form and converted from
 * and to the caller's form on each write and read. Reads hold the read lock. Modify, create,
 * remove, rename, move and putStream hold the write lock while they change entries and collect an
 * Op with one timestamp and its changes; they pass the Op to finish only after unlocking, so event
 * capture and dispatch run without the lock. Names resolve from the tree root one child at a time,
 * ignoring case, and follow rewrites or drops DN values after a rename, move or remove. get builds
 * the single instance once, with quiet set while loading so that nothing is recorded.
 */
public class Directory
{
	/** The form DN values are kept in: typed, slash, tree first. */
	public static final String CANON = "10.\\+=*'";

	public static class Entry
	{
		public long id;
		public long parent;
		public String rdnType;
		public String rdnValue;
		public String baseClass;
		public String password;
		/** attribute name in lower case → List of JCValue */
		public Map attrs = new LinkedHashMap();
		/** stream attribute name in lower case → Object[] { name, byte[] } */
		public Map streams = new LinkedHashMap();
		public List children = new ArrayList();
	}

	/** One value added or removed. */
	public static class Change
	{
		public boolean added;
		public JCValue value;
		public long attrID;
	}

	/**
	 * One write, as handed to the event handlers and the event capture after the directory is
	 * unlocked: type 3 add, 4 modify, 5 remove, 6 move, 7 rename entry.
	 */
	public static class Op
	{
		public int type;
		public long entryID;
		public String className;
		public long classID;
		public String dn;
		public String oldDN;
		public List changes = new ArrayList();
		public List associations = new ArrayList();
		public boolean stateWritten;
		public JCTimestamp timestamp;
		public long driverThreadID;
		public String eventID;
	}

	private static Directory instance;

	public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	public String tree = "TREE";
	public long rootID;
	public long serverID;
	/** The driver set of the server (0 = the first one). */
	public long driverSetID;
	public Map entries = new LinkedHashMap();
	public Schema schema = new Schema();
	public long nextID = 0x10000;
	public File file;
	/** The key named passwords are encrypted with. */
	public byte[] key;
	/** While loading: no events, no event capture. */
	public boolean quiet;
	private long tsSecond;
	private int tsEvent;

	/**
	 * The directory of this JVM: read from -Dnds.stub.file if the file exists, else a tree
	 * (-Dnds.stub.tree, default TREE) with O=system, a server and a driver set.
	 */
	public static synchronized Directory get()
	{
		if (instance == null)
		{
			Directory d = new Directory();
			String name = System.getProperty("nds.stub.file");
			if (name != null)
				d.file = new File(name);
			try
			{
				d.quiet = true;
				if (d.file != null && d.file.exists())
					DirectoryFile.load(d, d.file);
				else
					d.buildDefault(System.getProperty("nds.stub.tree", "TREE"));
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Cannot load directory file " + name + ": " + e);
			}
			d.quiet = false;
			instance = d;
			if (d.file != null && !"false".equals(System.getProperty("nds.stub.save")))
			{
				Runtime.getRuntime().addShutdownHook(new Thread("directory save")
				{
					public void run()
					{
						instance.save();
					}
				});
			}
			HostNatives.load();
		}
		return instance;
	}

	/**
	 * Writes the directory back to its file, if it has one.
	 */
	public void save()
	{
		if (file == null)
			return;
		lock.readLock().lock();
		try
		{
			DirectoryFile.save(this, file);
		}
		catch (Exception e)
		{
			System.err.println("Cannot save directory file " + file + ": " + e);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public synchronized byte[] key()
	{
		if (key == null)
			key = HostNatives.newKey();
		return key;
	}

	public void buildDefault(String treeName)
	{
		tree = treeName;
		Entry root = newEntry(0, "T", treeName, "Tree Root");
		rootID = root.id;
		Entry org = newEntry(rootID, "O", "system", "Organization");
		serverID = newEntry(org.id, "CN", "server", "Server").id;
		driverSetID = newEntry(org.id, "CN", "DriverSet", "DirXML-DriverSet").id;
	}

	/**
	 * Adds an entry with its naming value and Object Class values (class and super classes).
	 */
	public Entry newEntry(long parent, String rdnType, String rdnValue, String className)
	{
		Entry e = new Entry();
		e.id = nextID++;
		e.parent = parent;
		e.rdnType = rdnType;
		e.rdnValue = rdnValue;
		e.baseClass = className;
		entries.put(Long.valueOf(e.id), e);
		if (parent != 0)
			((Entry) entries.get(Long.valueOf(parent))).children.add(Long.valueOf(e.id));
		List lineage = schema.lineage(className);
		for (int i = 0; i < lineage.size(); i++)
			addValue(e, new JCClassnameValue("Object Class", 2, 0, null, ((Schema.ClassDef) lineage.get(i)).name));
		if (lineage.size() == 0)
			addValue(e, new JCClassnameValue("Object Class", 2, 0, null, className));
		if (rdnType != null)
			addValue(e, Values.newValueOf(schema, rdnType, rdnValue));
		return e;
	}

	// ---------------------------------------------------------------- names

	public Entry entry(long id) throws JCException
	{
		Entry e = (Entry) entries.get(Long.valueOf(id));
		if (e == null)
			throw new JCException("entry", -601);
		return e;
	}

	/**
	 * The name of an entry, root first, the tree first.
	 */
	public List path(long id) throws JCException
	{
		List out = new ArrayList();
		for (Entry e = entry(id); e != null; e = e.parent == 0 ? null : entry(e.parent))
			out.add(0, new String[] { e.rdnType, e.rdnValue });
		return out;
	}

	public String dnOf(long id, String delims) throws JCException
	{
		return DN.format(path(id), delims);
	}

	/**
	 * The entry of a name (List from DN.parse), or -601.
	 */
	public long find(List comps) throws JCException
	{
		if (comps.size() == 0 || !tree.equalsIgnoreCase(((String[]) comps.get(0))[1]))
			throw new JCException("resolve", -601);
		Entry e = entry(rootID);
		for (int i = 1; i < comps.size(); i++)
		{
			String[] c = (String[]) comps.get(i);
			Entry found = null;
			for (Iterator k = e.children.iterator(); k.hasNext() && found == null;)
			{
				Entry child = entry(((Long) k.next()).longValue());
				if (child.rdnValue.equalsIgnoreCase(c[1]) && (c[0] == null || c[0].equalsIgnoreCase(child.rdnType)))
					found = child;
			}
			if (found == null)
				throw new JCException("resolve", -601);
			e = found;
		}
		return e.id;
	}

	public long lookup(String dn, String delims, List base) throws JCException
	{
		return find(DN.parse(dn, delims, base, tree));
	}

	/**
	 * A name with the types of the entries that exist filled in.
	 */
	public List typed(List comps)
	{
		List out = new ArrayList();
		Entry e = null;
		for (int i = 0; i < comps.size(); i++)
		{
			String[] c = (String[]) comps.get(i);
			Entry found = null;
			try
			{
				if (i == 0)
					found = tree.equalsIgnoreCase(c[1]) ? entry(rootID) : null;
				else if (e != null)
					found = entry(find(comps.subList(0, i + 1)));
			}
			catch (JCException x)
			{
				found = null;
			}
			out.add(found != null ? new String[] { found.rdnType, found.rdnValue } : c);
			e = found;
		}
		return out;
	}

	/**
	 * Rewrites the DN fields of a value from one name form to another (the stored form is
	 * CANON).
	 */
	public void convertDNs(JCValue v, String fromDelims, List base, String toDelims)
	{
		if (v instanceof JCDistnameValue)
			((JCDistnameValue) v).setDistname(convert(((JCDistnameValue) v).getDistname(), fromDelims, base, toDelims));
		else if (v instanceof JCPathValue)
			((JCPathValue) v).setVolumeDN(convert(((JCPathValue) v).getVolumeDN(), fromDelims, base, toDelims));
		else if (v instanceof JCAclValue)
			((JCAclValue) v).setTrusteeDN(convert(((JCAclValue) v).getTrusteeDN(), fromDelims, base, toDelims));
		else if (v instanceof JCTypednameValue)
			((JCTypednameValue) v).setEntryDN(convert(((JCTypednameValue) v).getEntryDN(), fromDelims, base, toDelims));
		else if (v instanceof JCHoldValue)
			((JCHoldValue) v).setEntryDN(convert(((JCHoldValue) v).getEntryDN(), fromDelims, base, toDelims));
		else if (v instanceof JCBacklinkValue)
			((JCBacklinkValue) v).setServerDN(convert(((JCBacklinkValue) v).getServerDN(), fromDelims, base, toDelims));
		else if (v instanceof JCReplicapointerValue)
			((JCReplicapointerValue) v).setServerDN(convert(((JCReplicapointerValue) v).getServerDN(), fromDelims, base, toDelims));
	}

	public String convert(String dn, String fromDelims, List base, String toDelims)
	{
		if (dn == null || dn.length() == 0 || dn.startsWith("["))
			return dn;
		return DN.format(typed(DN.parse(dn, fromDelims, base, tree)), toDelims);
	}

	// ---------------------------------------------------------------- reads

	public String canonicalName(String attrName)
	{
		Schema.AttrDef a = schema.attr(attrName);
		return a != null ? a.name : attrName;
	}

	public long attrID(String attrName)
	{
		Schema.AttrDef a = schema.attr(attrName);
		return a != null ? a.id : -1;
	}

	/**
	 * The values of the named attributes (null = all), one attribute's values together, in the
	 * reader's name form; -603 when none of the named ones is there.
	 */
	public JCValue[] read(long id, String[] names, String delims) throws JCException
	{
		lock.readLock().lock();
		try
		{
			Entry e = entry(id);
			List out = new ArrayList();
			List keys = new ArrayList();
			if (names == null)
			{
				keys.addAll(e.attrs.keySet());
				keys.addAll(e.streams.keySet());
			}
			else
			{
				for (int i = 0; i < names.length; i++)
					if (names[i] != null && !keys.contains(names[i].toLowerCase()))
						keys.add(names[i].toLowerCase());
			}
			for (Iterator i = keys.iterator(); i.hasNext();)
			{
				String key = (String) i.next();
				List values = (List) e.attrs.get(key);
				for (int k = 0; values != null && k < values.size(); k++)
				{
					JCValue v = Values.copy((JCValue) values.get(k));
					convertDNs(v, CANON, null, delims);
					out.add(v);
				}
				Object[] stream = (Object[]) e.streams.get(key);
				if (stream != null)
					out.add(new JCStreamValue((String) stream[0], 0, 0, (JCTimestamp) stream[2]));
			}
			if (names != null && out.size() == 0)
				throw new JCException("readEntry", -603);
			return (JCValue[]) out.toArray(new JCValue[out.size()]);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public JCEntryInfo info(long id, String delims) throws JCException
	{
		lock.readLock().lock();
		try
		{
			Entry e = entry(id);
			return new JCEntryInfo(dnOf(id, delims), id, e.parent, e.baseClass, 0, 0, 1, dnOf(rootID, delims));
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public boolean compare(long id, JCValue v, String delims, List base) throws JCException
	{
		lock.readLock().lock();
		try
		{
			Entry e = entry(id);
			JCValue c = Values.copy(v);
			convertDNs(c, delims, base, CANON);
			List values = (List) e.attrs.get(v.attributeName.toLowerCase());
			if (values == null)
				throw new JCException("compareAttribute", -603);
			for (int i = 0; i < values.size(); i++)
				if (Values.same((JCValue) values.get(i), c))
					return true;
			return false;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * The children of an entry of the class (null or "" = all).
	 */
	public long[] list(long id, String className) throws JCException
	{
		lock.readLock().lock();
		try
		{
			Entry e = entry(id);
			List out = new ArrayList();
			for (Iterator i = e.children.iterator(); i.hasNext();)
			{
				Entry c = entry(((Long) i.next()).longValue());
				if (className == null || className.length() == 0 || isOfClass(c, className))
					out.add(Long.valueOf(c.id));
			}
			long[] ids = new long[out.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = ((Long) out.get(i)).longValue();
			return ids;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	private boolean isOfClass(Entry e, String className)
	{
		if (className.equals("*") || className.equalsIgnoreCase(e.baseClass))
			return true;
		List oc = (List) e.attrs.get("object class");
		for (int i = 0; oc != null && i < oc.size(); i++)
			if (((JCClassnameValue) oc.get(i)).getClassname().equalsIgnoreCase(className))
				return true;
		return false;
	}

	/**
	 * The entries under base (scope 0 base, 1 children, 2 subtree with base) that match the
	 * expression.
	 */
	public long[] search(long base, long scope, JCSearchExp exp, String delims, List ctxBase) throws JCException
	{
		lock.readLock().lock();
		try
		{
			List candidates = new ArrayList();
			Entry b = entry(base);
			if (scope != 1)
				candidates.add(b);
			if (scope != 0)
				addSubordinates(b, scope != 1, candidates);
			List out = new ArrayList();
			for (Iterator i = candidates.iterator(); i.hasNext();)
			{
				Entry e = (Entry) i.next();
				if (exp == null || matches(e, exp, delims, ctxBase))
					out.add(Long.valueOf(e.id));
			}
			long[] ids = new long[out.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = ((Long) out.get(i)).longValue();
			return ids;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	private void addSubordinates(Entry e, boolean deep, List out) throws JCException
	{
		for (Iterator i = e.children.iterator(); i.hasNext();)
		{
			Entry c = entry(((Long) i.next()).longValue());
			out.add(c);
			if (deep)
				addSubordinates(c, true, out);
		}
	}

	private boolean matches(Entry e, JCSearchExp exp, String delims, List base)
	{
		if (exp.leaf == null)
		{
			JCSearchExp[] sub = exp.sub == null ? new JCSearchExp[0] : exp.sub.expressions;
			boolean and = exp.operator != 1;
			for (int i = 0; i < sub.length; i++)
			{
				if (sub[i] == null)
					continue;
				boolean m = matches(e, sub[i], delims, base);
				if (and && !m)
					return false;
				if (!and && m)
					return true;
			}
			return and;
		}
		JCValue v = exp.leaf;
		String[] parts = Values.parts(v);
		String text = parts.length > 0 ? parts[0] : "";
		if (exp.operator == 16)
			return glob(e.rdnValue, text);
		if (exp.operator == 17)
			return isOfClass(e, text);
		List values = (List) e.attrs.get(v.attributeName.toLowerCase());
		if (values == null)
			return e.streams.containsKey(v.attributeName.toLowerCase()) && v.syntax == 21;
		JCValue c = Values.copy(v);
		convertDNs(c, delims, base, CANON);
		for (int i = 0; i < values.size(); i++)
		{
			JCValue s = (JCValue) values.get(i);
			if (Values.same(s, c))
				return true;
			if (text.indexOf('*') >= 0 && parts.length == 1 && glob(Values.toText(s), text))
				return true;
		}
		return false;
	}

	private static boolean glob(String s, String pattern)
	{
		if (pattern.indexOf('*') < 0)
			return s.equalsIgnoreCase(pattern);
		StringBuffer re = new StringBuffer("(?is)");
		String[] pieces = pattern.split("\\*", -1);
		for (int i = 0; i < pieces.length; i++)
		{
			if (i > 0)
				re.append(".*");
			re.append(java.util.regex.Pattern.quote(pieces[i]));
		}
		return s.matches(re.toString());
	}

	public byte[] getStream(long id, String attrName) throws JCException
	{
		lock.readLock().lock();
		try
		{
			Object[] stream = (Object[]) entry(id).streams.get(attrName.toLowerCase());
			if (stream == null)
				throw new JCException("openStream", -603);
			return (byte[]) stream[1];
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public JCAttributeDef[] attributeDefs()
	{
		lock.readLock().lock();
		try
		{
			List out = new ArrayList();
			for (Iterator i = schema.attrs.values().iterator(); i.hasNext();)
			{
				Schema.AttrDef a = (Schema.AttrDef) i.next();
				out.add(new JCAttributeDef(a.name, a.syntax, a.flags));
			}
			return (JCAttributeDef[]) out.toArray(new JCAttributeDef[out.size()]);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public JCClassDef[] classDefs()
	{
		lock.readLock().lock();
		try
		{
			List out = new ArrayList();
			for (Iterator i = schema.classes.values().iterator(); i.hasNext();)
			{
				Schema.ClassDef c = (Schema.ClassDef) i.next();
				out.add(new JCClassDef(c.name, c.flags, schema.expanded(c.name, 0), schema.expanded(c.name, 1),
						schema.expanded(c.name, 2)));
			}
			return (JCClassDef[]) out.toArray(new JCClassDef[out.size()]);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	// ---------------------------------------------------------------- writes

	private JCTimestamp now()
	{
		long s = System.currentTimeMillis() / 1000;
		synchronized (this)
		{
			if (s != tsSecond)
			{
				tsSecond = s;
				tsEvent = 0;
			}
			return new JCTimestamp(new Date(s * 1000), 1, ++tsEvent);
		}
	}

	private Op newOp(int type, Entry e) throws JCException
	{
		Op op = new Op();
		op.type = type;
		op.entryID = e.id;
		op.className = e.baseClass;
		Schema.ClassDef c = schema.cls(e.baseClass);
		op.classID = c != null ? c.id : -1;
		op.dn = dnOf(e.id, "10.\\+=*'");
		op.timestamp = now();
		op.driverThreadID = HostNatives.getDriverThreadID();
		op.eventID = HostNatives.getThreadEventID();
		return op;
	}

	private void endOp(Op op, Entry e)
	{
		List assoc = e == null ? null : (List) e.attrs.get("dirxml-associations");
		for (int i = 0; assoc != null && i < assoc.size(); i++)
			op.associations.add(Values.copy((JCValue) assoc.get(i)));
	}

	/**
	 * Hands the write to the event handlers and the event capture; called unlocked.
	 */
	private void finish(Op op)
	{
		if (op == null || quiet)
			return;
		EventCapture.record(this, op);
		EventDispatch.post(this, op);
	}

	private boolean addValue(Entry e, JCValue v)
	{
		String key = v.attributeName.toLowerCase();
		List values = (List) e.attrs.get(key);
		if (values == null)
		{
			values = new ArrayList();
			e.attrs.put(key, values);
		}
		for (int i = 0; i < values.size(); i++)
			if (Values.same((JCValue) values.get(i), v))
				return false;
		values.add(v);
		return true;
	}

	private JCValue removeValue(Entry e, JCValue v)
	{
		String key = v.attributeName.toLowerCase();
		List values = (List) e.attrs.get(key);
		for (int i = 0; values != null && i < values.size(); i++)
		{
			JCValue s = (JCValue) values.get(i);
			if (Values.same(s, v))
			{
				values.remove(i);
				if (values.isEmpty())
					e.attrs.remove(key);
				return s;
			}
		}
		return null;
	}

	private void record(Op op, boolean added, JCValue v)
	{
		Change c = new Change();
		c.added = added;
		c.value = v;
		c.attrID = attrID(v.attributeName);
		op.changes.add(c);
		if (added && v.attributeName.equalsIgnoreCase("DirXML-State"))
			op.stateWritten = true;
	}

	/**
	 * Applies the values in order by their operation: 0 add attribute, 1 remove attribute,
	 * 2 add value, 3 remove value, 4 additional value, 5 overwrite/add value, 6 clear attribute,
	 * 7 clear value.
	 */
	public void modify(long id, JCValue[] mods, String delims, List base) throws JCException
	{
		Op op;
		lock.writeLock().lock();
		try
		{
			Entry e = entry(id);
			op = newOp(4, e);
			apply(e, op, mods, delims, base);
			endOp(op, e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		finish(op);
	}

	private void apply(Entry e, Op op, JCValue[] mods, String delims, List base) throws JCException
	{
		for (int m = 0; m < mods.length; m++)
		{
			JCValue v = Values.copy(mods[m]);
			v.attributeName = canonicalName(v.attributeName);
			v.timestamp = op.timestamp;
			convertDNs(v, delims, base, CANON);
			String key = v.attributeName.toLowerCase();
			int oper = v.operation;
			if (v.syntax == 21)
			{
				if (oper == 1 || oper == 6 || oper == 3 || oper == 7)
				{
					if (e.streams.remove(key) == null && (oper == 1 || oper == 3))
						throw new JCException("modifyEntry", oper == 1 ? -603 : -602);
					record(op, false, v);
				}
				else if (!e.streams.containsKey(key))
				{
					e.streams.put(key, new Object[] { v.attributeName, new byte[0], op.timestamp });
					record(op, true, v);
				}
				continue;
			}
			switch (oper)
			{
			case 1:
			case 6:
			{
				List values = (List) e.attrs.remove(key);
				if (values == null && oper == 1)
					throw new JCException("modifyEntry", -603);
				for (int i = 0; values != null && i < values.size(); i++)
					record(op, false, (JCValue) values.get(i));
				break;
			}
			case 3:
			case 7:
			{
				JCValue old = removeValue(e, v);
				if (old == null && oper == 3)
					throw new JCException("modifyEntry", -602);
				if (old != null)
					record(op, false, old);
				break;
			}
			default:
			{
				Schema.AttrDef def = schema.attr(key);
				if (oper == 5 && def != null && (def.flags & 1) != 0 && e.attrs.containsKey(key))
				{
					List values = (List) e.attrs.get(key);
					boolean same = values.size() == 1 && Values.same((JCValue) values.get(0), v);
					if (!same)
					{
						e.attrs.remove(key);
						for (int i = 0; i < values.size(); i++)
							record(op, false, (JCValue) values.get(i));
					}
				}
				v.operation = 0;
				if (addValue(e, v))
					record(op, true, v);
				else if (oper == 2)
					throw new JCException("modifyEntry", -614);
				else if (key.equals("dirxml-state"))
					op.stateWritten = true;
				break;
			}
			}
		}
	}

	/**
	 * A new entry under parentID; the class is the first Object Class value; the RDN's naming
	 * value is added.
	 */
	public long create(long parentID, String rdn, JCValue[] values, String delims, List base) throws JCException
	{
		Op op;
		long id;
		lock.writeLock().lock();
		try
		{
			Entry parent = entry(parentID);
			String className = null;
			for (int i = 0; i < values.length && className == null; i++)
				if (values[i] instanceof JCClassnameValue && values[i].attributeName.equalsIgnoreCase("Object Class"))
					className = ((JCClassnameValue) values[i]).getClassname();
			if (className == null)
				throw new JCException("createEntry", -609);
			List comps = DN.parse(DN.rootFirst(delims) ? rdn : rdn + delims.charAt(3), "00" + delims.substring(2), null, tree);
			String[] c = (String[]) comps.get(comps.size() - 1);
			String type = c[0];
			if (type == null)
			{
				String[] naming = schema.expanded(className, 0);
				type = naming.length > 0 ? naming[0] : "CN";
			}
			for (Iterator i = parent.children.iterator(); i.hasNext();)
				if (entry(((Long) i.next()).longValue()).rdnValue.equalsIgnoreCase(c[1]))
					throw new JCException("createEntry", -606);
			Entry e = newEntry(parentID, canonicalName(type), c[1], className);
			id = e.id;
			op = newOp(3, e);
			for (Iterator i = e.attrs.values().iterator(); i.hasNext();)
			{
				List l = (List) i.next();
				for (int k = 0; k < l.size(); k++)
				{
					((JCValue) l.get(k)).timestamp = op.timestamp;
					record(op, true, (JCValue) l.get(k));
				}
			}
			JCValue[] adds = new JCValue[values.length];
			for (int i = 0; i < values.length; i++)
			{
				adds[i] = Values.copy(values[i]);
				adds[i].operation = 4;
			}
			apply(e, op, adds, delims, base);
			endOp(op, e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		finish(op);
		return id;
	}

	public void remove(long id) throws JCException
	{
		Op op;
		lock.writeLock().lock();
		try
		{
			Entry e = entry(id);
			if (!e.children.isEmpty())
				throw new JCException("removeEntry", -627);
			if (id == rootID)
				throw new JCException("removeEntry", -641);
			op = newOp(5, e);
			endOp(op, e);
			entry(e.parent).children.remove(Long.valueOf(id));
			entries.remove(Long.valueOf(id));
			follow(op.dn, null);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		finish(op);
	}

	public void rename(long id, String newRdn, boolean removeOld, String delims) throws JCException
	{
		Op op;
		lock.writeLock().lock();
		try
		{
			Entry e = entry(id);
			List comps = DN.parse(DN.rootFirst(delims) ? newRdn : newRdn + delims.charAt(3), "00" + delims.substring(2), null, tree);
			String[] c = (String[]) comps.get(comps.size() - 1);
			Entry parent = entry(e.parent);
			for (Iterator i = parent.children.iterator(); i.hasNext();)
			{
				Entry s = entry(((Long) i.next()).longValue());
				if (s != e && s.rdnValue.equalsIgnoreCase(c[1]))
					throw new JCException("modifyRDN", -606);
			}
			String oldDN = dnOf(id, "10.\\+=*'");
			String oldValue = e.rdnValue;
			String oldType = e.rdnType;
			if (c[0] != null)
				e.rdnType = canonicalName(c[0]);
			e.rdnValue = c[1];
			op = newOp(7, e);
			op.oldDN = oldDN;
			if (removeOld)
				removeValue(e, Values.newValueOf(schema, oldType, oldValue));
			JCValue v = Values.newValueOf(schema, e.rdnType, e.rdnValue);
			v.timestamp = op.timestamp;
			addValue(e, v);
			endOp(op, e);
			follow(oldDN, op.dn);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		finish(op);
	}

	public void move(long id, long newParentID) throws JCException
	{
		Op op;
		lock.writeLock().lock();
		try
		{
			Entry e = entry(id);
			Entry p = entry(newParentID);
			for (Entry a = p; a != null; a = a.parent == 0 ? null : entry(a.parent))
				if (a.id == id)
					throw new JCException("moveEntry", -641);
			for (Iterator i = p.children.iterator(); i.hasNext();)
				if (entry(((Long) i.next()).longValue()).rdnValue.equalsIgnoreCase(e.rdnValue))
					throw new JCException("moveEntry", -606);
			String oldDN = dnOf(id, "10.\\+=*'");
			entry(e.parent).children.remove(Long.valueOf(id));
			p.children.add(Long.valueOf(id));
			e.parent = newParentID;
			op = newOp(6, e);
			op.oldDN = oldDN;
			endOp(op, e);
			follow(oldDN, op.dn);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		finish(op);
	}

	/**
	 * The directory's own upkeep of Distinguished Name values: those naming the entry oldDN or
	 * an entry below it are made to name newDN instead, or are taken out when newDN is null.
	 */
	private void follow(String oldDN, String newDN)
	{
		int n = oldDN.length();
		for (Iterator i = entries.values().iterator(); i.hasNext();)
		{
			Entry e = (Entry) i.next();
			for (Iterator a = e.attrs.values().iterator(); a.hasNext();)
			{
				List values = (List) a.next();
				for (int k = values.size() - 1; k >= 0; k--)
				{
					if (!(values.get(k) instanceof JCDistnameValue))
						continue;
					String dn = ((JCDistnameValue) values.get(k)).getDistname();
					if (dn == null || !dn.regionMatches(true, 0, oldDN, 0, n) || (dn.length() > n && dn.charAt(n) != CANON.charAt(3)))
						continue;
					if (newDN == null)
					{
						values.remove(k);
						continue;
					}
					// a copy, so a change record still to be delivered keeps the name it was written with
					JCDistnameValue v = (JCDistnameValue) Values.copy((JCValue) values.get(k));
					v.setDistname(newDN + dn.substring(n));
					values.set(k, v);
				}
				if (values.isEmpty())
					a.remove();
			}
		}
	}

	/**
	 * Replaces the content of a stream attribute (the attribute is created if absent).
	 */
	public void putStream(long id, String attrName, byte[] data) throws JCException
	{
		Op op;
		lock.writeLock().lock();
		try
		{
			Entry e = entry(id);
			op = newOp(4, e);
			String name = canonicalName(attrName);
			e.streams.put(name.toLowerCase(), new Object[] { name, data, op.timestamp });
			record(op, true, new JCStreamValue(name, 0, 0, op.timestamp));
			endOp(op, e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		finish(op);
	}

	public void setPassword(long id, String password) throws JCException
	{
		lock.writeLock().lock();
		try
		{
			entry(id).password = password;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * The password of the entry, or -602 when it has none.
	 */
	public String getPassword(long id) throws JCException
	{
		lock.readLock().lock();
		try
		{
			String p = entry(id).password;
			if (p == null)
				throw new JCException("verifyPassword", -602);
			return p;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	// ---------------------------------------------------------------- schema writes

	/**
	 * Adds or replaces an attribute definition (for the schema extender); raises schema event
	 * 116.
	 */
	public void defineAttribute(String name, int syntax, long flags, int lower, int upper, byte[] asn1)
	{
		lock.writeLock().lock();
		try
		{
			Schema.AttrDef old = schema.attr(name);
			Schema.AttrDef a = schema.defineAttribute(old != null ? old.id : nextID++, name, syntax, flags);
			a.lower = lower;
			a.upper = upper;
			a.asn1 = asn1;
		}
		finally
		{
			lock.writeLock().unlock();
		}
		EventDispatch.postSchema(116);
	}

	/**
	 * Adds or replaces a class definition; raises schema event 118; -604 if a super class, -603
	 * if a naming, mandatory or optional attribute is not defined.
	 */
	public void defineClass(String name, long flags, String[] supers, String[] containment, String[] naming,
			String[] must, String[] may, byte[] asn1) throws JCException
	{
		lock.writeLock().lock();
		try
		{
			for (int i = 0; i < supers.length; i++)
				if (schema.cls(supers[i]) == null)
					throw new JCException("defineClass", -604);
			checkDefined("defineClass", naming);
			checkDefined("defineClass", must);
			checkDefined("defineClass", may);
			Schema.ClassDef old = schema.cls(name);
			Schema.ClassDef c = schema.defineClass(old != null ? old.id : nextID++, name, flags,
					new ArrayList(Arrays.asList(supers)), new ArrayList(Arrays.asList(naming)),
					new ArrayList(Arrays.asList(must)), new ArrayList(Arrays.asList(may)));
			c.containment = new ArrayList(Arrays.asList(containment));
			c.asn1 = asn1;
		}
		finally
		{
			lock.writeLock().unlock();
		}
		EventDispatch.postSchema(118);
	}

	/**
	 * -603 if one of the attributes is not defined.
	 */
	private void checkDefined(String function, String[] attrNames) throws JCException
	{
		for (int i = 0; i < attrNames.length; i++)
			if (schema.attr(attrNames[i]) == null)
				throw new JCException(function, -603);
	}

	/**
	 * Adds optional attributes to a class, all or none; raises schema event 120; -604 if there is
	 * no such class, -603 if an attribute is not defined.
	 */
	public void addOptionalAttribute(String className, String[] attrNames) throws JCException
	{
		lock.writeLock().lock();
		try
		{
			Schema.ClassDef c = schema.cls(className);
			if (c == null)
				throw new JCException("addOptionalAttribute", -604);
			checkDefined("addOptionalAttribute", attrNames);
			for (int i = 0; i < attrNames.length; i++)
				if (!Schema.containsIgnoreCase(c.may, attrNames[i]))
					c.may.add(attrNames[i]);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		EventDispatch.postSchema(120);
	}

	/**
	 * Removes an attribute or class definition; raises schema event 117 or 119; -603 (attribute)
	 * or -604 (class) if there is none, -644 (in use) for an attribute a class names.
	 */
	public void removeDefinition(String name, boolean isClass) throws JCException
	{
		lock.writeLock().lock();
		try
		{
			Map m = isClass ? schema.classes : schema.attrs;
			for (Iterator i = schema.classes.values().iterator(); !isClass && i.hasNext();)
			{
				Schema.ClassDef c = (Schema.ClassDef) i.next();
				if (Schema.containsIgnoreCase(c.naming, name) || Schema.containsIgnoreCase(c.must, name)
						|| Schema.containsIgnoreCase(c.may, name))
					throw new JCException("removeDefinition", -644);
			}
			if (m.remove(name.toLowerCase()) == null)
				throw new JCException("removeDefinition", isClass ? -604 : -603);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		EventDispatch.postSchema(isClass ? 119 : 117);
	}
}
