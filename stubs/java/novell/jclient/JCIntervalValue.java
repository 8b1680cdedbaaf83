// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 27 (interval).
package novell.jclient;

public class JCIntervalValue
	extends JCValue
{
	private long interval;

	public JCIntervalValue()
	{
		syntax = 27;
	}

	public JCIntervalValue(String attributeName, int operation, long flags, JCTimestamp timestamp, long interval)
	{
		super(attributeName, 27, operation, flags, timestamp);
		this.interval = interval;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}
}
