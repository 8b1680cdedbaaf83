// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 7 (boolean).
package novell.jclient;

public class JCBooleanValue
	extends JCValue
{
	private boolean state;

	public JCBooleanValue()
	{
		syntax = 7;
	}

	public JCBooleanValue(String attributeName, int operation, long flags, JCTimestamp timestamp, boolean state)
	{
		super(attributeName, 7, operation, flags, timestamp);
		this.state = state;
	}

	public boolean getState()
	{
		return state;
	}

	public void setState(boolean state)
	{
		this.state = state;
	}
}
