/*
 * Wraps a timestamp-syntax attribute value made of seconds, a replica number and an event ID. It
 * reads these from a cached event and writes them as three named XML components. It reads them
 * back through DSEUtil.validate3, which looks the components up by the names in strAllowed.
 * compareTo orders by seconds, then event ID, then replica.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCTimestampValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSETimestamp
	extends JCTimestampValue
	implements DSEAttributeValue
{
	/**
	 * Component names in the order the code below reads them through positions: seconds, replica
	 * number, event ID.
	 */
	private static final String[] strAllowed = { "seconds", "replicaNumber", "eventId" };

	public DSETimestamp(String attrName)
	{
		super();
		this.attributeName = attrName;
		this.syntax = 19;
	}

	public DSETimestamp(DxEventInputStream e, String attrName)
	throws IOException
	{
		super();
		this.attributeName = attrName;
		this.syntax = 19;
		// The event stream holds a 32-bit seconds field followed by two 16-bit fields, replica
		// before event ID.
		this.setSeconds(e.read_uint32());
		this.setReplica(e.read_uint16());
		this.setEventID(e.read_uint16());
	}

	public DSETimestamp(JCTimestampValue v)
	{
		super(v.attributeName,
			  v.operation,
			  v.flags,
			  v.timestamp,
			  v.getSeconds(),
			  v.getEventID(),
			  v.getReplica());
	}

	public String getAttrName()
	{
		return this.attributeName;
	}
    
	public void toXML(Element e)
	throws DOMException
	{
		String[] keys = { "seconds", "replicaNumber", "eventId" };
		String[] values = new String[3];
		values[0] = Long.toString(this.getSeconds());
		values[1] = Integer.toString(this.getReplica());
		values[2] = Integer.toString(this.getEventID());
		DSEUtil.createAggregateValueElement(e, keys, values);
	} // toXML()
    
	public boolean equals(Element v)
	{
		// As the lookups below use them, values holds the component texts and positions tells
		// where each strAllowed name landed, so values[positions[0]] is the seconds text. Any
		// failure to find or parse a component, including a NumberFormatException, gives false.
		try {
			String values[] = new String[3];
			int[] positions = new int[3];
			DSEUtil.validate3(v, strAllowed, positions, values);

			long seconds = Long.valueOf(values[positions[0]]).longValue();
			if (seconds != this.getSeconds())
				return false;
        
			int replica = Integer.valueOf(values[positions[1]]).intValue();
			if (replica != this.getReplica())
				return false;
        
			int eventID = Integer.valueOf(values[positions[2]]).intValue();
			if (eventID != this.getEventID())
				return false;
		}
		catch (Exception x) { return false; }
            
		return true;
	} // equals()
    
	/**
	 * A non-numeric component becomes a VRDException, while a VRDException from validate3
	 * propagates unchanged.
	 */
	public void fromXML(Element v)
	throws DOMException, VRDException
	{
		try
		{
			String values[] = new String[3];
			int[] positions = new int[3];
			DSEUtil.validate3(v, strAllowed, positions, values);
			this.setSeconds(Long.valueOf(values[positions[0]]));
			this.setReplica(Integer.valueOf(values[positions[1]]));
			this.setEventID(Integer.valueOf(values[positions[2]]));
		}
		catch (NumberFormatException x)
		{
			throw new VRDException(x);
		}
	} // fromXML()

	public void encrypt(byte[] key)
	throws VRDException
	{
	}

	public void decrypt(byte[] key)
	throws VRDException
	{
	}

	/**
	 * Adds the seconds, cast to int, to the replica number and event ID.
	 */
	public int hashCode()
	{
		return (int) this.getSeconds() +
				this.getReplica() +
				this.getEventID();
	} // hashCode()

	public int getSyntax()
	{
		return this.syntax;
	}
	
	public boolean equals(DSEAttributeValue v)
	{
		return (this.compareTo(v) == 0);
	}
	
	public int compareTo(Object v)
	{
		if (!(v instanceof JCValue))
			return -1;
        
		int i = this.syntax - ((JCValue)v).syntax;
		if (i != 0)
			return i;
        
		// Order by seconds, then event ID, then replica number.
		JCTimestampValue o = (JCTimestampValue)v;
		// Seconds are cast to int before subtracting, and the differences themselves are returned
		// as the ordering.
		i = (int)this.getSeconds() - (int)o.getSeconds();
		if (i == 0)
			i = this.getEventID() - o.getEventID();
		if (i == 0)
			i = this.getReplica() - o.getReplica();
        
		return i;
	} // compareTo()
}
