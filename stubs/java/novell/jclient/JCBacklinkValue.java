// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 23 (back link).
package novell.jclient;

public class JCBacklinkValue
	extends JCValue
{
	private long remoteID;
	private String serverDN;

	public JCBacklinkValue()
	{
		syntax = 23;
	}

	public JCBacklinkValue(String attributeName, int operation, long flags, JCTimestamp timestamp, long remoteID, String serverDN)
	{
		super(attributeName, 23, operation, flags, timestamp);
		this.remoteID = remoteID;
		this.serverDN = serverDN;
	}

	public long getRemoteID()
	{
		return remoteID;
	}

	public void setRemoteID(long remoteID)
	{
		this.remoteID = remoteID;
	}

	public String getServerDN()
	{
		return serverDN;
	}

	public void setServerDN(String serverDN)
	{
		this.serverDN = serverDN;
	}
}
