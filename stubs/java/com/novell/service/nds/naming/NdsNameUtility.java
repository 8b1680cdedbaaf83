// Stand-in for the directory client library (JNDI provider): splits a directory name into its
// components for NdsName.
package com.novell.service.nds.naming;

import java.util.Vector;

import com.novell.utility.naming.Syntax;

public class NdsNameUtility
{
	private Syntax syntax;

	public NdsNameUtility(Syntax syntax)
	{
		this.syntax = syntax;
	}

	/**
	 * Reads the component that starts at start, up to a separator that is neither escaped nor
	 * inside double quotes, and inserts it as it is written (escapes and quotes kept) at index 0:
	 * the names are read right to left, so "c.b.a" gives a, b, c. Returns the position after the
	 * separator, always past start.
	 */
	public int stringToComponent(String name, int start, int length, Vector comps)
	{
		String separator = syntax.getSeparator();
		String escape = syntax.getEscape();
		boolean quoted = false;
		int i = start;
		while (i < length)
		{
			char c = name.charAt(i);
			if (escape != null && c == escape.charAt(0) && i + 1 < length)
			{
				i += 2;
				continue;
			}
			if (c == '"')
				quoted = !quoted;
			else if (!quoted && name.startsWith(separator, i))
				break;
			i++;
		}
		comps.insertElementAt(name.substring(start, i), 0);
		return i < length ? i + separator.length() : length;
	}
}
