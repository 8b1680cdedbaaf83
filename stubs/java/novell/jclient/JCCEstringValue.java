// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 2 (case exact string).
package novell.jclient;

public class JCCEstringValue
	extends JCValue
{
	private String string;

	public JCCEstringValue()
	{
		syntax = 2;
	}

	public JCCEstringValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String string)
	{
		super(attributeName, 2, operation, flags, timestamp);
		this.string = string;
	}

	public String getString()
	{
		return string;
	}

	public void setString(String string)
	{
		this.string = string;
	}
}
