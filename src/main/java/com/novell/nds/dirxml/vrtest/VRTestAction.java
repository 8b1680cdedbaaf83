package com.novell.nds.dirxml.vrtest;

/**
 *
 * A class which encapsulates actions on the VRTest side.
 * <p>
 * The supported actions are:
 * <p>
 * <ul>
 * <dt>ADD</dt> **add** attribute
 * <dt>REMOVE</dt> **remove** attribute
 * <dt>MATCH</dt> **match** this attribute value
 * <dt>NONE</dt> **no action** to be performed
 * </ul>
 *
 * @exclude
 */
public class VRTestAction implements Constants
{
	/**
	 * No action to be performed.
	 */
	public static final VRTestAction NONE = new VRTestAction("NONE");

	/**
	 * Add attribute.
	 */
	public static final VRTestAction ADD = new VRTestAction("ADD");

	/**
	 * Remove attribute.
	 */
	public static final VRTestAction REMOVE = new VRTestAction("REMOVE");

	/**
	 * Match attribute.
	 */
	public static final VRTestAction MATCH = new VRTestAction("MATCH");

	/**
	 * The action name.
	 */
	private String action;

	/**
	 * Look-up an action given its name.
	 *
	 * @param theAction The action name.
	 * @return The action object.
	 * @throws VRTestException If the action is not supported.
	 */
	static VRTestAction lookupAction (String theAction)
		throws VRTestException
	{
		// Matching is exact and case-sensitive, so "add" is unsupported. A null name throws
		// NullPointerException from String.compareTo rather than VRTestException.
		if (ADD.equals(theAction)) {
			return ADD;
		} else if (REMOVE.equals(theAction)) {
			return REMOVE;
		} else if (MATCH.equals(theAction)) {
			return MATCH;
		} else if (NONE.equals(theAction)) {
			return NONE;
		}

		throw new VRTestException(Errors.UnsupportedAction(theAction));
	}

	/**
	 * Private, so only the four constants ever exist and actions can be compared with ==.
	 */
	private VRTestAction (String anAction)
	{
		action = anAction;
	}

	/**
	 * Return this action in string format.
	 *
	 * @return The action name.
	 */
	public final String toString ()
	{
		return action;
	}

	/**
	 * Compare this action for equality with a given string.
	 * 
	 * @param someString The comparison string.
	 * @return True if equal, false if not.
	 */
	final boolean equals (String someString)
	{
		// This overloads rather than overrides Object.equals, so it is chosen only when the
		// argument's static type is String.
		return (action.compareTo(someString) == SAME_STRING);
	}
}
