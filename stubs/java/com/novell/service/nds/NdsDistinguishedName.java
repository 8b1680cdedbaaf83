// Stand-in for the directory client library (JNDI provider): a distinguished name attribute value
// (in the schema: the name of a class or attribute definition).
package com.novell.service.nds;

public class NdsDistinguishedName
{
	private String name;

	public NdsDistinguishedName(String name)
	{
		this.name = name;
	}

	public String getDistinguishedName()
	{
		return name;
	}
}
