// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 24 (time).
package novell.jclient;

public class JCTimeValue
	extends JCValue
{
	private long time;

	public JCTimeValue()
	{
		syntax = 24;
	}

	public JCTimeValue(String attributeName, int operation, long flags, JCTimestamp timestamp, long time)
	{
		super(attributeName, 24, operation, flags, timestamp);
		this.time = time;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}
}
