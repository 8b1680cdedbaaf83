// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 3 (case ignore string).
package novell.jclient;

public class JCCIstringValue
	extends JCValue
{
	private String string;

	public JCCIstringValue()
	{
		syntax = 3;
	}

	public JCCIstringValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String string)
	{
		super(attributeName, 3, operation, flags, timestamp);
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
