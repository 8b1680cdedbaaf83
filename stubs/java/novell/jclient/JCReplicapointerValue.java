// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 16 (replica pointer).
package novell.jclient;

/**
 * A syntax-16 value of server name, replica type and number, root ID and referral; the root ID has
 * no setter, so only the constructor sets it.
 */
public class JCReplicapointerValue
	extends JCValue
{
	private String serverDN;
	private int replicaType;
	private int replicaNumber;
	private int rootID;
	private JCReferral referral;

	public JCReplicapointerValue()
	{
		syntax = 16;
	}

	public JCReplicapointerValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String serverDN, int replicaType, int replicaNumber, int rootID, JCReferral referral)
	{
		super(attributeName, 16, operation, flags, timestamp);
		this.serverDN = serverDN;
		this.replicaType = replicaType;
		this.replicaNumber = replicaNumber;
		this.rootID = rootID;
		this.referral = referral;
	}

	public String getServerDN()
	{
		return serverDN;
	}

	public void setServerDN(String serverDN)
	{
		this.serverDN = serverDN;
	}

	public int getReplicaType()
	{
		return replicaType;
	}

	public void setReplicaType(int replicaType)
	{
		this.replicaType = replicaType;
	}

	public int getReplicaNumber()
	{
		return replicaNumber;
	}

	public void setReplicaNumber(int replicaNumber)
	{
		this.replicaNumber = replicaNumber;
	}

	public int getRootID()
	{
		return rootID;
	}

	public JCReferral getReferral()
	{
		return referral;
	}

	public void setReferral(JCReferral referral)
	{
		this.referral = referral;
	}
}
