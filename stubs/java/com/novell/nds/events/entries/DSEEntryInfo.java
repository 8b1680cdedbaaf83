// Stand-in for the directory server host's event service (com.novell.nds.events.entries): the
// entry of an entry event.
package com.novell.nds.events.entries;

public class DSEEntryInfo
{
	private long entryID;

	public DSEEntryInfo(long entryID)
	{
		this.entryID = entryID;
	}

	public long getEntryID()
	{
		return entryID;
	}
}
