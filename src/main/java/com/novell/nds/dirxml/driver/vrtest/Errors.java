/*
 * Builds the driver's error message texts: fixed strings for missing object data, and static
 * methods that splice a name, DN, path or event type into a message template.
 */
package com.novell.nds.dirxml.driver.vrtest;

/**
 *  This class contains the error strings used by this driver, in many
 *  cases as templates to generate the actual strings.
 */
class Errors
{
	// Static Methods

	static String noParamValue(
						String	paramName)
	{
		return("No value passed for parameter '" + paramName + "'.");
	}

	public static String noAddAttr(
						String	attrName)
	{
		// The attribute name is inserted unquoted: noAddAttr("cn") gives Missing element <add-attr
		// attr-name=cn/>.
		return("Missing element <add-attr attr-name="
				+ attrName
				+ "/>.");
	}

	public static String noAttributeValue(
						String	attributeName)
	{
		return("Missing required attribute value for attribute '"
				+ attributeName
				+ "'.");
	}


	/**
	 * Used by the API wrapper as the message of IllegalArgumentException when an argument is null.
	 */
	public static String nullParam(String paramName)
	{
		return("Null parameter '" + paramName + "'.");
	}


	public static final String NO_DN=
		"Object missing required dn.";

	public static final String NO_NAME=
					"Object missing name.";

	public static final String NO_PATH=
					"Object missing path.";

	public static final String NO_PARENT=
					"Parent object not found.";

	/**
	 * The API wrapper uses this both as the text of its warning status and as the message of the
	 * exception thrown when a created object has no association.
	 */
	public static final String NO_ASSOCIATION=
		"Object missing required association.";

	public static String badDN(String dn)
	{
		return("Malformed distinguished name '" + dn + "'.");
	}
	
	public static String badPath(String path)
	{
		return("Malformed path '" + path + "'.");
	}

	public static String noClassSchema(String className)
	{
		return("Class '" + className + "' is undefined.");
	}

	public static String noAttributeSchema(String attributeName)
	{
		return("Attribute '" + attributeName + "' is undefined.");
	}

	public static String unsupportedEventType(String eventType)
	{
		return("Unsupported event type '" + eventType + "'.");
	}
}
