// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 0 (unknown).
package novell.jclient;

public class JCUnknownValue
	extends JCValue
{
	private byte[] data;

	public JCUnknownValue()
	{
		syntax = 0;
	}

	public JCUnknownValue(String attributeName, int operation, long flags, JCTimestamp timestamp, byte[] data)
	{
		super(attributeName, 0, operation, flags, timestamp);
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
