/*
 * Holds a boolean configuration value as both a boolean and its stored text, starting as false.
 */
package com.novell.nds.dirxml.engine.gcv;

/**
 * A boolean global configuration value, "true" or "false".
 */
public class GCBooleanValue extends GCValue
{
	GCBooleanValue(String name, String displayName)
	{
		super(name, displayName, TYPE_BOOLEAN);
		value = false;
		storeValue("false");
	}

	private boolean value;

	public boolean getBooleanValue()
	{
		return value;
	}

	public void setValue(String s) throws GCVException
	{
		String v = (s == null) ? "" : s.trim();
		if (v.equalsIgnoreCase("true")) {
			value = true;
		} else if (v.equalsIgnoreCase("false")) {
			value = false;
		} else {
			throw new GCVException("Value of " + getName() + " is not true or false: " + s);
		}
		// Stores canonical lower-case text, so " TRUE " is kept as "true"; invalid input throws
		// first and leaves both forms unchanged.
		storeValue(value ? "true" : "false");
	}
}
