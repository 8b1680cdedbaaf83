package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestException;

/**
 * Splits a VRTest distinguished name into the object name and the object path. The DN
 * "\a\b\c" gives the name "c" and the path "\a\b\"; the DN "\c" gives "c" and the root path
 * "\".
 */
class VRTestDNParser
{
	private static final char	DELIMITER= '\\';

	private String	objectName;
	private String	objectPath;

	/**
	 * @param	dn		The DN to split.
	 * @param	type	The DN type; both types use the same backslash form.
	 *
	 * @throws	VRTestException if the DN does not start with a backslash or ends without a name.
	 */
	VRTestDNParser(
			String			dn,
			VRTestDNType	type)
	throws VRTestException
	{
		// last is -1 for null. The test below checks null first, so length() is never reached on
		// null.
		int	last= (dn == null) ? -1 : dn.lastIndexOf(DELIMITER);

		// This rejects null, a DN not starting with a backslash, and a DN ending in one, such as
		// "\a\", which has no name.
		if ((dn == null) || (dn.indexOf(DELIMITER) != 0) || (last == dn.length() - 1))
		{
			throw new VRTestException(Errors.badDN(dn));
		}

		// The DN starts with a backslash, so last is at least 0 and both substrings are defined.
		objectName= dn.substring(last + 1);
		objectPath= dn.substring(0, last + 1);
	}

	String getObjectName()
	{
		return(objectName);
	}

	String getObjectPath()
	{
		return(objectPath);
	}
}
