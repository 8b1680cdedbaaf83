// Part of the stand-in for the directory server host: distinguished names in the forms the
// client library's delimiter strings name ("00.\+=*'" slash, "10..+=*\" typed dot, LDAP...).
package novell.jclient.stub;

import java.util.ArrayList;
import java.util.List;

/**
 * A name is a list of String[] { type or null, value }, root first, the tree first.
 * Delimiter string: [0] '1' typed, [3] separator ('\' and '/' root first, '.' and ',' leaf
 * first), [4] '+', [5] '=', [7] escape, [8..] more characters to escape.
 */
public class DN
{
	public static boolean rootFirst(String delims)
	{
		char sep = delims.charAt(3);
		return sep == '\\' || sep == '/';
	}

	/**
	 * Parses a name; a relative one is taken under base (a list as returned here).
	 */
	public static List parse(String dn, String delims, List base, String tree)
	{
		char sep = delims.charAt(3);
		char esc = delims.length() > 7 ? delims.charAt(7) : '\\';
		char eq = delims.charAt(5);
		boolean absolute;
		String s = dn.trim();
		if (rootFirst(delims))
		{
			absolute = s.length() > 0 && s.charAt(0) == sep;
			if (absolute)
				s = s.substring(1);
		}
		else if (sep == ',')
		{
			absolute = true;
		}
		else
		{
			absolute = s.length() > 0 && s.charAt(s.length() - 1) == sep
					&& !(s.length() > 1 && s.charAt(s.length() - 2) == esc);
			if (absolute)
				s = s.substring(0, s.length() - 1);
		}
		List parts = new ArrayList();
		StringBuffer cur = new StringBuffer();
		int eqAt = -1;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == esc && i + 1 < s.length())
			{
				cur.append(s.charAt(++i));
			}
			else if (c == sep)
			{
				parts.add(component(cur.toString(), eqAt));
				cur.setLength(0);
				eqAt = -1;
			}
			else
			{
				if (c == eq && eqAt < 0)
					eqAt = cur.length();
				cur.append(c);
			}
		}
		if (cur.length() > 0 || parts.size() > 0)
			parts.add(component(cur.toString(), eqAt));
		if (!rootFirst(delims))
		{
			List reversed = new ArrayList();
			for (int i = parts.size() - 1; i >= 0; i--)
				reversed.add(parts.get(i));
			parts = reversed;
		}
		List result = new ArrayList();
		if (absolute || base == null)
		{
			result.add(new String[] { "T", tree });
			if (parts.size() > 0 && tree.equalsIgnoreCase(((String[]) parts.get(0))[1]))
				parts.remove(0);
		}
		else
		{
			result.addAll(base);
		}
		result.addAll(parts);
		return result;
	}

	private static String[] component(String text, int eqAt)
	{
		if (eqAt < 0)
			return new String[] { null, text };
		return new String[] { text.substring(0, eqAt), text.substring(eqAt + 1) };
	}

	/**
	 * Writes an absolute name: "\TREE\system\jdoe", "CN=jdoe.O=system.T=TREE.", "cn=jdoe,o=system".
	 * Components without a type get "CN" (leaf) or "OU" in typed forms.
	 */
	public static String format(List comps, String delims)
	{
		char sep = delims.charAt(3);
		List names = new ArrayList();
		for (int i = sep == ',' ? 1 : 0; i < comps.size(); i++)
		{
			String[] c = (String[]) comps.get(i);
			if (c[0] == null)
				c = new String[] { i == comps.size() - 1 ? "CN" : "OU", c[1] };
			names.add(rdn(c, delims));
		}
		StringBuffer out = new StringBuffer();
		for (int n = 0; n < names.size(); n++)
		{
			if (rootFirst(delims))
				out.append(sep).append(names.get(n));
			else
			{
				if (n > 0)
					out.append(sep);
				out.append(names.get(names.size() - 1 - n));
			}
		}
		if (sep == '.' || (rootFirst(delims) && names.size() == 0))
			out.append(sep);
		return out.toString();
	}

	/**
	 * One component, e.g. "CN=jdoe" or "jdoe".
	 */
	public static String rdn(String[] c, String delims)
	{
		if (delims.charAt(0) == '1' && c[0] != null)
		{
			String type = delims.charAt(3) == ',' ? c[0].toLowerCase() : c[0];
			return escape(type, delims) + delims.charAt(5) + escape(c[1], delims);
		}
		return escape(c[1], delims);
	}

	public static String escape(String s, String delims)
	{
		char esc = delims.length() > 7 ? delims.charAt(7) : '\\';
		String special = delims.substring(3, 6) + esc + (delims.length() > 8 ? delims.substring(8) : "");
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (special.indexOf(c) >= 0)
				out.append(esc);
			out.append(c);
		}
		return out.toString();
	}
}
