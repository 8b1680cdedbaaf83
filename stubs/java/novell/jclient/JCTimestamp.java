// Stand-in for the directory client library (novell.jclient): a value timestamp (seconds,
// replica number, event count within the second).
package novell.jclient;

import java.util.Date;

public class JCTimestamp
{
	public Date seconds;
	public int replicaNumber;
	public int event;

	public JCTimestamp()
	{
		seconds = new Date(0);
	}

	public JCTimestamp(Date seconds, int replicaNumber, int event)
	{
		this.seconds = seconds;
		this.replicaNumber = replicaNumber;
		this.event = event;
	}

	public String toString()
	{
		return (seconds.getTime() / 1000) + "#" + replicaNumber + "#" + event;
	}
}
