package com.novell.nds.dirxml.driver.xds.util;

import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;

/**
 This class specifies the possible custom driver attributes that affect the
 status logic: the level, the type and the event ID.
 */
public class StatusAttributes
{
	private StatusLevel level;
	private StatusType  type;
	private String      id;


	/**
	 * Private, so instances come only from factory.
	 */
	private StatusAttributes()
	{
	}

	/**
	 * No argument is checked; nulls are stored as given.
	 */
	public static StatusAttributes factory(StatusLevel level, StatusType type, String id)
	{
		StatusAttributes attrs = new StatusAttributes();
		attrs.setLevel(level);
		attrs.setType(type);
		attrs.setEventID(id);
		return attrs;
	}

	public void setLevel(StatusLevel someLevel)
	{
		level = someLevel;
	}

	public void setType(StatusType someType)
	{
		type = someType;
	}

	public void setEventID(String someID)
	{
		id = someID;
	}

	public StatusLevel getLevel()
	{
		return level;
	}

	public StatusType getType()
	{
		return type;
	}

	public String getEventID()
	{
		return id;
	}
}
