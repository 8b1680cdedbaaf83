// Part of the stand-in for the directory server host: the schema (attribute and class
// definitions), with a base schema covering the classes and attributes the engine uses.
package novell.jclient.stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Schema
{
	public static class AttrDef
	{
		public long id;
		public String name;
		public int syntax;
		public long flags;
		/** Lower and upper bound (0 = none given). */
		public int lower;
		public int upper;
		/** ASN.1 id (DER of the object identifier), or null. */
		public byte[] asn1;
	}

	public static class ClassDef
	{
		public long id;
		public String name;
		public long flags;
		public List supers = new ArrayList();
		public List containment = new ArrayList();
		public List naming = new ArrayList();
		public List must = new ArrayList();
		public List may = new ArrayList();
		/** ASN.1 id (DER of the object identifier), or null. */
		public byte[] asn1;
	}

	/** name|syntax|flags (1 single-valued, 8 read-only, 0x10 hidden, 0x400 per-replica) */
	private static final String[] BASE_ATTRS = {
		"Object Class|20|0", "CN|3|0", "O|3|0", "OU|3|0", "T|3|1", "L|3|0", "Surname|3|0",
		"Given Name|3|0", "Full Name|3|0", "Description|3|0", "Title|3|0", "Telephone Number|10|0",
		"Facsimile Telephone Number|11|0", "Internet EMail Address|3|0", "EMail Address|14|0",
		"Postal Address|18|0", "Member|1|0", "Group Membership|1|0", "Security Equals|1|0",
		"Equivalent To Me|1|0", "Owner|1|0", "ACL|17|0", "Back Link|23|0", "GUID|9|1",
		"creatorsName|3|9", "Revision|22|25", "Login Disabled|7|1", "Login Grace Limit|8|1",
		"Login Grace Remaining|22|1", "Login Time|24|1", "Password Required|7|1",
		"Home Directory|15|1", "Home Directory Rights|8|1", "Host Server|1|1",
		"Host Resource Name|3|1", "Network Address|12|0", "Version|3|1", "Public Key|9|1",
		"Private Key|9|1", "Local Received Up To|9|1024", "nspmDistributionPassword|9|1",
		"nspmPassword|9|1", "SAS:Login Configuration|9|1", "New Object's DS Rights|17|0",
		"New Object's FS Rights|15|0", "New Object's Self Rights|17|0",
		"Trustees Of New Object|17|0", "Volume Space Restrictions|15|0", "XmlData|21|1",
		"DirXML-Associations|15|0", "DirXML-DriverId|3|1", "DirXML-DriverVersion|3|1",
		"DirXML-TraceFile|3|1", "DirXML-JavaTraceFile|3|1", "DirXML-TraceName|3|1",
		"DirXML-StatusLog|6|0", "DirXML-DriverTraceLevel|8|1", "DirXML-TraceLevel|8|1",
		"DirXML-TraceSizeLimit|8|1", "DirXML-XSLTraceLevel|8|1", "DirXML-LogLimit|8|1",
		"DirXML-LogEvents|8|0", "DirXML-DriverStartOption|8|1", "DirXML-State|8|1",
		"DirXML-TimeStamp|19|1", "DirXML-Command|9|0", "DirXML-Response|9|0",
		"DirXML-NamedPasswords|13|0", "DirXML-LastLogTime|24|1", "DirXML-DriverFilter|21|1",
		"DirXML-DriverStorage|21|1", "DirXML-EngineControlValues|21|1",
		"DirXML-ApplicationSchema|21|1", "DirXML-ConfigValues|21|1", "DirXML-ShimConfigInfo|21|1",
		"DirXML-ShimAuthServer|3|1", "DirXML-ShimAuthID|3|1", "DirXML-JavaModule|3|1",
		"DirXML-NativeModule|3|1", "DirXML-InputTransform|1|1", "DirXML-OutputTransform|1|1",
		"DirXML-MappingRule|1|1", "DirXML-EventTransformationRule|1|1", "DirXML-MatchingRule|1|1",
		"DirXML-CreateRule|1|1", "DirXML-PlacementRule|1|1",
		"DirXML-CommandTransformationRule|1|1", "DirXML-NextTransformation|1|1",
		"DirXML-SPEntitlements|1|0",
	};

	private static final String TOP_MAY = "ACL,Back Link,GUID,creatorsName,Revision,Description,DirXML-Associations,Equivalent To Me";
	private static final String LOG_MAY = "DirXML-StatusLog,DirXML-LastLogTime,DirXML-LogEvents,DirXML-LogLimit";
	private static final String CHANNEL_MAY = "DirXML-EventTransformationRule,DirXML-MatchingRule,DirXML-CreateRule,"
			+ "DirXML-PlacementRule,DirXML-CommandTransformationRule,DirXML-InputTransform,DirXML-OutputTransform,"
			+ LOG_MAY;

	/** name|flags (1 container, 2 effective, 0x20 auxiliary)|supers|naming|must|may */
	private static final String[] BASE_CLASSES = {
		"Top|0||||Object Class," + TOP_MAY,
		"Tree Root|3|Top|T|T|",
		"Organization|3|Top|O|O|L,Telephone Number,Facsimile Telephone Number,Postal Address,Login Grace Limit",
		"Organizational Unit|3|Top|OU|OU|L,Telephone Number,Facsimile Telephone Number,Postal Address,Login Grace Limit",
		"Person|0|Top|CN|CN,Surname|Full Name,Given Name,Telephone Number,Title,Facsimile Telephone Number,Postal Address,L",
		"Organizational Person|0|Person|CN,OU|CN,Surname|Internet EMail Address,EMail Address,OU",
		"User|2|Organizational Person|CN|CN,Surname|Login Disabled,Login Grace Limit,Login Grace Remaining,Login Time,"
			+ "Password Required,Group Membership,Security Equals,Home Directory,Public Key,Private Key,"
			+ "nspmDistributionPassword,nspmPassword,SAS:Login Configuration,Network Address,DirXML-SPEntitlements",
		"Group|2|Top|CN|CN|Member,Owner,DirXML-SPEntitlements",
		"Server|2|Top|CN|CN|Network Address,Version,Public Key,Private Key,Host Resource Name",
		"Volume|2|Top|CN|CN,Host Server|Host Resource Name",
		"Template|2|Top|CN|CN|Home Directory,Home Directory Rights,New Object's DS Rights,New Object's FS Rights,"
			+ "New Object's Self Rights,Trustees Of New Object,Volume Space Restrictions,Login Grace Limit,Member",
		"DirXML-DriverSet|3|Top|CN|CN|DirXML-DriverTraceLevel,DirXML-JavaTraceFile,DirXML-XSLTraceLevel,"
			+ "DirXML-TraceSizeLimit,DirXML-Command,DirXML-Response,DirXML-ConfigValues,Public Key,Private Key,"
			+ LOG_MAY,
		"DirXML-Driver|3|Top|CN|CN|DirXML-JavaModule,DirXML-NativeModule,DirXML-DriverStartOption,DirXML-State,"
			+ "DirXML-TimeStamp,DirXML-DriverFilter,DirXML-DriverStorage,DirXML-EngineControlValues,"
			+ "DirXML-ApplicationSchema,DirXML-ConfigValues,DirXML-ShimConfigInfo,DirXML-ShimAuthServer,"
			+ "DirXML-ShimAuthID,DirXML-DriverId,DirXML-DriverVersion,DirXML-TraceLevel,DirXML-TraceFile,"
			+ "DirXML-TraceName,DirXML-TraceSizeLimit,DirXML-InputTransform,DirXML-OutputTransform,"
			+ "DirXML-MappingRule,DirXML-NamedPasswords,Public Key,Private Key," + LOG_MAY,
		"DirXML-Subscriber|3|Top|CN|CN|" + CHANNEL_MAY,
		"DirXML-Publisher|3|Top|CN|CN|" + CHANNEL_MAY,
		"DirXML-Rule|2|Top|CN|CN|XmlData,DirXML-NextTransformation",
		"DirXML-StyleSheet|2|Top|CN|CN|XmlData,DirXML-NextTransformation",
	};

	/** Names in lower case → AttrDef / ClassDef, in definition order. */
	public Map attrs = new LinkedHashMap();
	public Map classes = new LinkedHashMap();

	/**
	 * The base schema; the IDs follow the order of the tables.
	 */
	public Schema()
	{
		long id = 1;
		for (int i = 0; i < BASE_ATTRS.length; i++)
		{
			String[] f = BASE_ATTRS[i].split("\\|", -1);
			defineAttribute(id++, f[0], Integer.parseInt(f[1]), Long.parseLong(f[2]));
		}
		for (int i = 0; i < BASE_CLASSES.length; i++)
		{
			String[] f = BASE_CLASSES[i].split("\\|", -1);
			defineClass(id++, f[0], Long.parseLong(f[1]), list(f[2]), list(f[3]), list(f[4]), list(f[5]));
		}
	}

	public static List list(String commaList)
	{
		List l = new ArrayList();
		if (commaList != null && commaList.trim().length() > 0)
		{
			String[] parts = commaList.split(",");
			for (int i = 0; i < parts.length; i++)
				l.add(parts[i].trim());
		}
		return l;
	}

	public AttrDef defineAttribute(long id, String name, int syntax, long flags)
	{
		AttrDef a = new AttrDef();
		a.id = id;
		a.name = name;
		a.syntax = syntax;
		a.flags = flags;
		attrs.put(name.toLowerCase(), a);
		return a;
	}

	public ClassDef defineClass(long id, String name, long flags, List supers, List naming, List must, List may)
	{
		ClassDef c = new ClassDef();
		c.id = id;
		c.name = name;
		c.flags = flags;
		c.supers = supers;
		c.naming = naming;
		c.must = must;
		c.may = may;
		classes.put(name.toLowerCase(), c);
		return c;
	}

	public AttrDef attr(String name)
	{
		return name == null ? null : (AttrDef) attrs.get(name.toLowerCase());
	}

	public ClassDef cls(String name)
	{
		return name == null ? null : (ClassDef) classes.get(name.toLowerCase());
	}

	/**
	 * The name of a schema ID, or null.
	 */
	public String nameOf(long id)
	{
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			AttrDef a = (AttrDef) i.next();
			if (a.id == id)
				return a.name;
		}
		for (Iterator i = classes.values().iterator(); i.hasNext();)
		{
			ClassDef c = (ClassDef) i.next();
			if (c.id == id)
				return c.name;
		}
		return null;
	}

	public long maxID()
	{
		long max = 0;
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
			max = Math.max(max, ((AttrDef) i.next()).id);
		for (Iterator i = classes.values().iterator(); i.hasNext();)
			max = Math.max(max, ((ClassDef) i.next()).id);
		return max;
	}

	/**
	 * The class and its super classes, the class first.
	 */
	public List lineage(String className)
	{
		List out = new ArrayList();
		addLineage(className, out);
		return out;
	}

	private void addLineage(String className, List out)
	{
		ClassDef c = cls(className);
		if (c == null || out.contains(c))
			return;
		out.add(c);
		for (Iterator i = c.supers.iterator(); i.hasNext();)
			addLineage((String) i.next(), out);
	}

	/**
	 * which 0 naming, 1 mandatory, 2 optional; inherited ones included.
	 */
	public String[] expanded(String className, int which)
	{
		List out = new ArrayList();
		List lineage = lineage(className);
		for (Iterator i = lineage.iterator(); i.hasNext();)
		{
			ClassDef c = (ClassDef) i.next();
			List l = which == 0 ? c.naming : (which == 1 ? c.must : c.may);
			for (Iterator j = l.iterator(); j.hasNext();)
			{
				String a = (String) j.next();
				if (!containsIgnoreCase(out, a))
					out.add(a);
			}
			if (which == 0 && out.size() > 0)
				break;
		}
		return (String[]) out.toArray(new String[out.size()]);
	}

	public static boolean containsIgnoreCase(List l, String s)
	{
		for (Iterator i = l.iterator(); i.hasNext();)
			if (((String) i.next()).equalsIgnoreCase(s))
				return true;
		return false;
	}
}
