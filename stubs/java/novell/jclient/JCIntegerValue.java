// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 8 (integer).
package novell.jclient;

public class JCIntegerValue
	extends JCValue
{
	private long integer;

	public JCIntegerValue()
	{
		syntax = 8;
	}

	public JCIntegerValue(String attributeName, int operation, long flags, JCTimestamp timestamp, long integer)
	{
		super(attributeName, 8, operation, flags, timestamp);
		this.integer = integer;
	}

	public long getInteger()
	{
		return integer;
	}

	public void setInteger(long integer)
	{
		this.integer = integer;
	}

	public long toNumber()
	{
		return integer;
	}
}
