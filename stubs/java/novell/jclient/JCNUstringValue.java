// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 5 (numeric string).
package novell.jclient;

public class JCNUstringValue
	extends JCValue
{
	private String string;

	public JCNUstringValue()
	{
		syntax = 5;
	}

	public JCNUstringValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String string)
	{
		super(attributeName, 5, operation, flags, timestamp);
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
