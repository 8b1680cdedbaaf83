package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestException;

/**
 * Splits an object path into the DN, the name and the path of the container it names. The path
 * "\a\b\" gives the container DN "\a\b", the name "b" and the path "\a\"; the root path "\"
 * gives the DN "\" and a null name and path, as the root object has neither.
 */
class VRTestPathParser
{
	private static final char	DELIMITER= '\\';

	private String	containerDN;
	private String	containerName;
	private String	containerPath;

	/**
	 * @param	path	The object path, starting and ending with a backslash.
	 *
	 * @throws	VRTestException if the path does not start and end with a backslash.
	 */
	VRTestPathParser(String path)
	throws VRTestException
	{
		// This rejects null, a path not starting with a backslash, and a path not ending with one.
		// The root path "\" passes both tests.
		if ((path == null) || (path.indexOf(DELIMITER) != 0)
			|| (path.lastIndexOf(DELIMITER) != path.length() - 1))
		{
			throw new VRTestException(Errors.badPath(path));
		}

		// Only the root path "\" has length 1. It takes the root object's values, whose name and
		// path are null.
		if (path.length() == 1)
		{
			containerDN= VRTestRootObject.DN;
			containerName= VRTestRootObject.NAME;
			containerPath= VRTestRootObject.PATH;
		}
		else
		{
			// Dropping the trailing backslash turns "\a\b\" into the DN "\a\b". A path such as
			// "\a\\" gives "\a\", which the DN parser rejects.
			containerDN= path.substring(0, path.length() - 1);

			VRTestDNParser	parser= new VRTestDNParser(containerDN, VRTestDNType.VRTEST);

			containerName= parser.getObjectName();
			containerPath= parser.getObjectPath();
		}
	}

	String getContainerDN()
	{
		return(containerDN);
	}

	String getContainerName()
	{
		return(containerName);
	}

	String getContainerPath()
	{
		return(containerPath);
	}
}
