// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 25 (typed name).
package novell.jclient;

/**
 * A syntax-25 value holding an entry name with a level and an interval.
 */
public class JCTypednameValue
	extends JCValue
{
	private String entryDN;
	private int level;
	private int interval;

	public JCTypednameValue()
	{
		syntax = 25;
	}

	public JCTypednameValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String entryDN, int level, int interval)
	{
		super(attributeName, 25, operation, flags, timestamp);
		this.entryDN = entryDN;
		this.level = level;
		this.interval = interval;
	}

	public String getEntryDN()
	{
		return entryDN;
	}

	public void setEntryDN(String entryDN)
	{
		this.entryDN = entryDN;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}
}
