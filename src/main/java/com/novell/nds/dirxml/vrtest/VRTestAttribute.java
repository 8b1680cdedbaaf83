package com.novell.nds.dirxml.vrtest;

/**
 *
 * Attribute name/value pairs.
 */
public class VRTestAttribute implements Constants, VRTestConstants
{
	/**
	 * The ANY_VALUE string value extension.
	 */
	public final static String ANY_VALUE = null;

	/**
	 * The attribute schema name.
	 */
	private String name;

	/**
	 * The attribute value.
	 */
	private String value;

	/**
	 * The attribute action.
	 */
	private VRTestAction action;

	/**
	 * Default constructor.
	 */
	private VRTestAttribute ()
	{
		// Nothing to do.
	}

	/**
	 * Constructor.
	 *
	 * @param someName The name of the schema attribute.
	 * @param someValue The value assigned to the attribute.
	 * @param anAction The action performed (if any) on this attribute.
	 */
	public VRTestAttribute (String someName, String someValue, VRTestAction anAction)
		throws VRTestException
	{
		setName(someName);
		// The value is not checked; null is allowed and equals ANY_VALUE.
		value = someValue;
		setAction(anAction);
	}

	/**
	 * Return the name of this attribute.
	 */
	public String getName ()
	{
		return name;
	}

	/**
	 * Return the value for this attribute.
	 */
	public String getValue ()
	{
		return value;
	}

	/**
	 * Return the action for this attribute.
	 */
	public VRTestAction getAction ()
	{
		return action;
	}

	/**
	 * Set the name of this attribute.
	 *
	 * @param someName The name to give this attribute.
	 * @throws IllegalArgumentException The given name was null.
	 */
	private void setName (String someName)
		throws VRTestException
	{
		// A null name throws IllegalArgumentException, not the declared VRTestException.
		if (someName == null)
			throw new IllegalArgumentException(Errors.NullParam("someName"));
		else
			name = someName;
	}

	/**
	 * Set the action for this attribute.
	 *
	 * @param anAction The action to perform on this attribute.
	 * @throws IllegalArgumentException Illegal action argument.
	 */
	private void setAction (VRTestAction anAction)
		throws VRTestException
	{
		if (anAction == null)
			throw new IllegalArgumentException(Errors.NullParam("anAction"));
		else
			action = anAction;
	}

	/**
	 * Does this attribute have the given action?
	 *
	 * @param anAction An action to match with this attribute.
	 */
	public boolean hasAction (VRTestAction anAction)
	{
		// Identity comparison works because VRTestAction's private constructor allows only its
		// four constants.
		return (action == anAction);
	}

	/**
	 * Is this attribute a Unique ID attribute?
	 *
	 * @return True if it is, false if not.
	 */
	public boolean isID ()
	{
		// Exact, case-sensitive match: "Unique ID" or "unique id" is not an ID attribute.
		return name.equals("Unique Id");
	}
}
