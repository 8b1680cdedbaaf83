// Stand-in for the directory server host's event service (com.novell.nds.events.values): the
// value of a value event (getValue() is a DSEValueOctetString for syntax 9).
package com.novell.nds.events.values;

public class DSEValueInfo
{
	private long entryID;
	private long attrID;
	private int syntax;
	private DSEValueTimeStamp timeStamp;
	private Object value;

	public DSEValueInfo(long entryID, long attrID, int syntax, DSEValueTimeStamp timeStamp, Object value)
	{
		this.entryID = entryID;
		this.attrID = attrID;
		this.syntax = syntax;
		this.timeStamp = timeStamp;
		this.value = value;
	}

	public long getEntryID()
	{
		return entryID;
	}

	public long getAttrID()
	{
		return attrID;
	}

	public int getSyntax()
	{
		return syntax;
	}

	public DSEValueTimeStamp getTimeStamp()
	{
		return timeStamp;
	}

	public Object getValue()
	{
		return value;
	}
}
