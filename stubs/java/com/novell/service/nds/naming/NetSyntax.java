// Stand-in for the directory client library (JNDI provider): the syntax of directory names,
// "CN=Admin.O=Org" read right to left, "." between components, "=" between type and value,
// "\" escapes, case ignored.
package com.novell.service.nds.naming;

import java.util.Properties;

import com.novell.utility.naming.Syntax;

public class NetSyntax implements Syntax
{
	private Properties properties = new Properties();

	public NetSyntax()
	{
		properties.put("jndi.syntax.direction", "right_to_left");
		properties.put("jndi.syntax.separator", getSeparator());
		properties.put("jndi.syntax.separator.typeval", getTypevalSeparator());
		properties.put("jndi.syntax.escape", getEscape());
		properties.put("jndi.syntax.ignorecase", "true");
	}

	public Properties getProperties()
	{
		return properties;
	}

	public String getSeparator()
	{
		return ".";
	}

	public String getTypevalSeparator()
	{
		return "=";
	}

	public String getEscape()
	{
		return "\\";
	}
}
