// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 19 (timestamp).
package novell.jclient;

/**
 * A syntax-19 value holding seconds, an event ID and a replica number.
 */
public class JCTimestampValue
	extends JCValue
{
	private long seconds;
	private int eventID;
	private int replica;

	public JCTimestampValue()
	{
		syntax = 19;
	}

	public JCTimestampValue(String attributeName, int operation, long flags, JCTimestamp timestamp, long seconds, int eventID, int replica)
	{
		super(attributeName, 19, operation, flags, timestamp);
		this.seconds = seconds;
		this.eventID = eventID;
		this.replica = replica;
	}

	public long getSeconds()
	{
		return seconds;
	}

	public void setSeconds(long seconds)
	{
		this.seconds = seconds;
	}

	public int getEventID()
	{
		return eventID;
	}

	public void setEventID(int eventID)
	{
		this.eventID = eventID;
	}

	public int getReplica()
	{
		return replica;
	}

	public void setReplica(int replica)
	{
		this.replica = replica;
	}
}
