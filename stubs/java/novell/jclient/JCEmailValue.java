// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 14 (e-mail address).
package novell.jclient;

public class JCEmailValue
	extends JCValue
{
	private String address;
	private int type;

	public JCEmailValue()
	{
		syntax = 14;
	}

	public JCEmailValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String address, int type)
	{
		super(attributeName, 14, operation, flags, timestamp);
		this.address = address;
		this.type = type;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
