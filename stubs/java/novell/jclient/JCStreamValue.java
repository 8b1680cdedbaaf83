// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 21 (stream).
package novell.jclient;

public class JCStreamValue
	extends JCValue
{
	public JCStreamValue()
	{
		syntax = 21;
	}

	public JCStreamValue(String attributeName, int operation, long flags, JCTimestamp timestamp)
	{
		super(attributeName, 21, operation, flags, timestamp);
	}
}
