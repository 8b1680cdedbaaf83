// Part of the stand-in for the directory server host: copies, compares and writes the client
// library's attribute values (JCValue subclasses) field by field.
package novell.jclient.stub;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import novell.jclient.JCAclValue;
import novell.jclient.JCBacklinkValue;
import novell.jclient.JCBooleanValue;
import novell.jclient.JCCEstringValue;
import novell.jclient.JCCIlistValue;
import novell.jclient.JCCIstringValue;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCCounterValue;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEmailValue;
import novell.jclient.JCFaxnumberValue;
import novell.jclient.JCHoldValue;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCIntervalValue;
import novell.jclient.JCNUstringValue;
import novell.jclient.JCNetaddressValue;
import novell.jclient.JCNetworkAddress;
import novell.jclient.JCOctetlistValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCPRstringValue;
import novell.jclient.JCPathValue;
import novell.jclient.JCPostaladdressValue;
import novell.jclient.JCReferral;
import novell.jclient.JCReplicapointerValue;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTelnumberValue;
import novell.jclient.JCTimeValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCTimestampValue;
import novell.jclient.JCTypednameValue;
import novell.jclient.JCUnknownValue;
import novell.jclient.JCValue;

public class Values
{
	/** The value class of each syntax 0-27. */
	private static final Class[] CLASSES = {
		JCUnknownValue.class, JCDistnameValue.class, JCCEstringValue.class, JCCIstringValue.class,
		JCPRstringValue.class, JCNUstringValue.class, JCCIlistValue.class, JCBooleanValue.class,
		JCIntegerValue.class, JCOctetstringValue.class, JCTelnumberValue.class, JCFaxnumberValue.class,
		JCNetaddressValue.class, JCOctetlistValue.class, JCEmailValue.class, JCPathValue.class,
		JCReplicapointerValue.class, JCAclValue.class, JCPostaladdressValue.class,
		JCTimestampValue.class, JCClassnameValue.class, JCStreamValue.class, JCCounterValue.class,
		JCBacklinkValue.class, JCTimeValue.class, JCTypednameValue.class, JCHoldValue.class,
		JCIntervalValue.class,
	};

	/** Syntaxes compared without case. */
	private static final String CASE_IGNORE = ",1,3,4,5,6,10,17,20,";

	public static JCValue newValue(int syntax, String attrName)
	{
		try
		{
			JCValue v = (JCValue) CLASSES[syntax < 0 || syntax >= CLASSES.length ? 0 : syntax].getDeclaredConstructor().newInstance();
			v.attributeName = attrName;
			return v;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * A value of the attribute's syntax (case ignore string if unknown) from its text.
	 */
	public static JCValue newValueOf(Schema schema, String attrName, String text)
	{
		Schema.AttrDef a = schema.attr(attrName);
		JCValue v = newValue(a != null ? a.syntax : 3, a != null ? a.name : attrName);
		setParts(v, new String[] { text });
		return v;
	}

	/**
	 * The content fields of the value's own class, in declaration order.
	 */
	private static List fields(JCValue v)
	{
		List out = new ArrayList();
		Class c = jcClass(v);
		if (c == JCValue.class)
			return out;
		Field[] f = c.getDeclaredFields();
		for (int i = 0; i < f.length; i++)
		{
			if (Modifier.isStatic(f[i].getModifiers()))
				continue;
			f[i].setAccessible(true);
			out.add(f[i]);
		}
		return out;
	}

	/**
	 * The library's own class of a value (a subclass made elsewhere is skipped).
	 */
	private static Class jcClass(JCValue v)
	{
		Class c = v.getClass();
		while (!c.getName().startsWith("novell.jclient."))
			c = c.getSuperclass();
		return c;
	}

	/**
	 * A copy of the value as an instance of the library's own class for its syntax.
	 */
	public static JCValue copy(JCValue v)
	{
		JCValue c;
		try
		{
			c = (JCValue) jcClass(v).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}
		c.attributeName = v.attributeName;
		c.syntax = v.syntax;
		c.operation = v.operation;
		c.flags = v.flags;
		c.timestamp = v.timestamp == null ? null
				: new JCTimestamp(v.timestamp.seconds, v.timestamp.replicaNumber, v.timestamp.event);
		setParts(c, parts(v));
		return c;
	}

	/**
	 * The content as text parts: one per scalar field; an array (last field) gives one per
	 * element; bytes in base64; a network address as "type:base64".
	 */
	public static String[] parts(JCValue v)
	{
		List out = new ArrayList();
		List f = fields(v);
		try
		{
			for (int i = 0; i < f.size(); i++)
			{
				Object o = ((Field) f.get(i)).get(v);
				if (o instanceof Object[])
				{
					Object[] a = (Object[]) o;
					for (int k = 0; k < a.length; k++)
						if (a[k] != null)
							out.add(part(a[k]));
				}
				else if (o instanceof JCReferral)
				{
					JCNetworkAddress[] a = ((JCReferral) o).getReferral();
					for (int k = 0; a != null && k < a.length; k++)
						out.add(part(a[k]));
				}
				else
				{
					out.add(o == null ? "" : part(o));
				}
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e.toString());
		}
		return (String[]) out.toArray(new String[out.size()]);
	}

	private static String part(Object o)
	{
		if (o instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) o);
		if (o instanceof JCNetworkAddress)
		{
			JCNetworkAddress a = (JCNetworkAddress) o;
			return a.getType() + ":" + Base64.getEncoder().encodeToString(a.getAddress());
		}
		return o.toString();
	}

	public static void setParts(JCValue v, String[] parts)
	{
		List f = fields(v);
		try
		{
			for (int i = 0; i < f.size(); i++)
			{
				Field field = (Field) f.get(i);
				Class t = field.getType();
				String p = i < parts.length ? parts[i] : "";
				if (t == String.class)
					field.set(v, p);
				else if (t == int.class)
					field.setInt(v, p.length() == 0 ? 0 : (int) Long.parseLong(p));
				else if (t == long.class)
					field.setLong(v, p.length() == 0 ? 0 : Long.parseLong(p));
				else if (t == boolean.class)
					field.setBoolean(v, p.equalsIgnoreCase("true") || p.equals("1"));
				else if (t == byte[].class)
					field.set(v, Base64.getDecoder().decode(p));
				else if (t == JCNetworkAddress.class)
					field.set(v, address(p));
				else
				{
					int n = Math.max(0, parts.length - i);
					if (t == String[].class)
					{
						String[] a = new String[n];
						System.arraycopy(parts, i, a, 0, n);
						field.set(v, a);
					}
					else if (t == byte[][].class)
					{
						byte[][] a = new byte[n][];
						for (int k = 0; k < n; k++)
							a[k] = Base64.getDecoder().decode(parts[i + k]);
						field.set(v, a);
					}
					else if (t == JCReferral.class)
					{
						JCNetworkAddress[] a = new JCNetworkAddress[n];
						for (int k = 0; k < n; k++)
							a[k] = address(parts[i + k]);
						field.set(v, new JCReferral(a));
					}
					break;
				}
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	private static JCNetworkAddress address(String p)
	{
		int colon = p.indexOf(':');
		return new JCNetworkAddress(Integer.parseInt(p.substring(0, colon)), Base64.getDecoder().decode(p.substring(colon + 1)));
	}

	public static String toText(JCValue v)
	{
		String[] p = parts(v);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < p.length; i++)
		{
			if (i > 0)
				out.append('#');
			out.append(p[i]);
		}
		return out.toString();
	}

	/**
	 * The content for comparisons: case folded for the case-ignoring syntaxes; telephone numbers
	 * without spaces and hyphens.
	 */
	public static String key(JCValue v)
	{
		String t = v.syntax == 10 ? toText(v).replaceAll("[ -]", "") : toText(v);
		return CASE_IGNORE.indexOf("," + v.syntax + ",") >= 0 ? t.toLowerCase() : t;
	}

	/**
	 * Whether stored value s equals v (same syntax content; a path with name space -16777210
	 * matches any name space).
	 */
	public static boolean same(JCValue s, JCValue v)
	{
		if (v.syntax == 15 && s instanceof JCPathValue && v instanceof JCPathValue
				&& ((JCPathValue) v).getNameSpace() == -16777210)
		{
			JCPathValue a = (JCPathValue) s;
			JCPathValue b = (JCPathValue) v;
			return eq(a.getVolumeDN(), b.getVolumeDN()) && eq(a.getVolumePath(), b.getVolumePath());
		}
		return key(s).equals(key(v));
	}

	private static boolean eq(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
