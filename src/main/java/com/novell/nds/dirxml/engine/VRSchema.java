package com.novell.nds.dirxml.engine;

/**
 * Schema facts the engine relies on.
 */
public final class VRSchema
{
	/**
	 * Attributes whose values the directory mirrors in another attribute of the
	 * referenced object: {attribute, back link attribute}.
	 */
	public static final String [][] CROSS_REFERENCE_ATTRIBUTES = {
		{"Group Membership", "Member"},
		{"Member", "Group Membership"},
		{"Security Equals", "Equivalent To Me"},
		{"Equivalent To Me", "Security Equals"}
	};

	/**
	 * Holds constants only; the private constructor keeps the class from being instantiated.
	 */
	private VRSchema()
	{
	}
}
