// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 4 (printable string).
package novell.jclient;

public class JCPRstringValue
	extends JCValue
{
	private String string;

	public JCPRstringValue()
	{
		syntax = 4;
	}

	public JCPRstringValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String string)
	{
		super(attributeName, 4, operation, flags, timestamp);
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
