// Stand-in for the directory server host's event service (com.novell.nds.events): a failed
// registration.
package com.novell.nds.events;

public class EventException
	extends Exception
{
	private int code;

	public EventException(int code)
	{
		super("event error " + code);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
