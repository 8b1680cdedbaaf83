// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 22 (counter).
package novell.jclient;

public class JCCounterValue
	extends JCValue
{
	private int counter;

	public JCCounterValue()
	{
		syntax = 22;
	}

	public JCCounterValue(String attributeName, int operation, long flags, JCTimestamp timestamp, int counter)
	{
		super(attributeName, 22, operation, flags, timestamp);
		this.counter = counter;
	}

	public int getCounter()
	{
		return counter;
	}

	public void setCounter(int counter)
	{
		this.counter = counter;
	}
}
