// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 12 (network address).
package novell.jclient;

public class JCNetaddressValue
	extends JCValue
{
	private JCNetworkAddress address;

	public JCNetaddressValue()
	{
		syntax = 12;
	}

	public JCNetaddressValue(String attributeName, int operation, long flags, JCTimestamp timestamp, JCNetworkAddress address)
	{
		super(attributeName, 12, operation, flags, timestamp);
		this.address = address;
	}

	public JCNetworkAddress getAddress()
	{
		return address;
	}

	public void setAddress(JCNetworkAddress address)
	{
		this.address = address;
	}
}
