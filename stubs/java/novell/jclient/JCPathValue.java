// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 15 (path).
package novell.jclient;

/**
 * A syntax-15 value of volume name, volume path and name space; setPath sets all three at once.
 */
public class JCPathValue
	extends JCValue
{
	private String volumeDN;
	private String volumePath;
	private int nameSpace;

	public JCPathValue()
	{
		syntax = 15;
	}

	public JCPathValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String volumeDN, String volumePath, int nameSpace)
	{
		super(attributeName, 15, operation, flags, timestamp);
		this.volumeDN = volumeDN;
		this.volumePath = volumePath;
		this.nameSpace = nameSpace;
	}

	public String getVolumeDN()
	{
		return volumeDN;
	}

	public void setVolumeDN(String volumeDN)
	{
		this.volumeDN = volumeDN;
	}

	public String getVolumePath()
	{
		return volumePath;
	}

	public void setVolumePath(String volumePath)
	{
		this.volumePath = volumePath;
	}

	public int getNameSpace()
	{
		return nameSpace;
	}

	public void setNameSpace(int nameSpace)
	{
		this.nameSpace = nameSpace;
	}

	public void setPath(String volumeDN, String volumePath, int nameSpace)
	{
		this.volumeDN = volumeDN;
		this.volumePath = volumePath;
		this.nameSpace = nameSpace;
	}
}
