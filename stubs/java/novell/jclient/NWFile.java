// Stand-in for the directory client library (novell.jclient): the file system of the host's
// volumes. Directories are made under the folder -Dnds.stub.fsroot (as <server>/<volume path>);
// without it, and for trustees and space restrictions, which the stand-in does not keep,
// nothing is done.
package novell.jclient;

import java.io.File;

public class NWFile
{
	/**
	 * Creates the directory "server:vol\path"; -255 if it exists.
	 */
	public static void open(JCContext ctx, String path, byte mode, short attributes, int rights, short flags)
		throws JCException
	{
		String root = System.getProperty("nds.stub.fsroot");
		if (root == null)
			return;
		File dir = new File(root, path.replace(':', '/').replace('\\', '/'));
		if (dir.exists())
			throw new JCException("open", -255);
		if (!dir.mkdirs())
			throw new JCException("open", -255);
	}

	public static void addTrustees(JCContext ctx, String path, short flags, NWFileTrustee[] trustees) throws JCException
	{
	}

	public static void addDiskSpaceRestrictions(JCContext ctx, String volume, NWFileRestriction[] restrictions)
		throws JCException
	{
	}
}
