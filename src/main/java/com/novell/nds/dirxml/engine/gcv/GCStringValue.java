package com.novell.nds.dirxml.engine.gcv;

/**
 * A global configuration value held as text: string, dn, enum, list,
 * password-ref (the name of a named password) or gcv-ref.
 */
public class GCStringValue extends GCValue
{
	/**
	 * A string value whose display name is its name
	 */
	public GCStringValue(String name)
	{
		super(name, name, TYPE_STRING);
	}

	GCStringValue(String name, String displayName, int type)
	{
		// No checks are made: any text is kept, and null is stored as empty.
		super(name, displayName, type);
	}
}
