// Stand-in for the directory client library (JNDI provider): the name syntax NdsName is built
// with; the properties are those of javax.naming.CompoundName.
package com.novell.utility.naming;

import java.util.Properties;

public interface Syntax
{
	Properties getProperties();

	String getSeparator();

	String getTypevalSeparator();

	/** May be null: no escape character. */
	String getEscape();
}
