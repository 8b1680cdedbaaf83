// Stand-in for the directory server host's event service (com.novell.nds.events.values): the
// timestamp of a value.
package com.novell.nds.events.values;

import java.util.Date;

public class DSEValueTimeStamp
{
	private Date time;
	private int replica;
	private int event;

	public DSEValueTimeStamp(Date time, int replica, int event)
	{
		this.time = time;
		this.replica = replica;
		this.event = event;
	}

	public Date getTime()
	{
		return time;
	}

	public int getEvent()
	{
		return event;
	}
}
