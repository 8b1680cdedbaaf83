// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 9 (octet string).
package novell.jclient;

public class JCOctetstringValue
	extends JCValue
{
	private byte[] octets;

	public JCOctetstringValue()
	{
		syntax = 9;
	}

	public JCOctetstringValue(String attributeName, int operation, long flags, JCTimestamp timestamp, byte[] octets)
	{
		super(attributeName, 9, operation, flags, timestamp);
		this.octets = octets;
	}

	public byte[] getOctets()
	{
		return octets;
	}

	public void setOctets(byte[] octets)
	{
		this.octets = octets;
	}
}
