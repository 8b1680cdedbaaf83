package com.novell.nds.dirxml.vrtest;

/**
 *
 * Error messages.
 *
 * @exclude
 */
class Errors
{
	/**
	 * Create error message for null parameter.
	 *
	 * @param parameter The parameter name.
	 * @return A descriptive error message.
	 */
	public static String NullParam (String parameter)
	{
		// A null name is concatenated as the text "null", so building this message never throws.
		return "Null parameter '" + parameter + "'.";
	}

	/**
	 * Create error message for a bad handle parameter.
	 *
	 * @param handle The illegal parameter value.
	 * @return A descriptive error message.
	 */
	public static String BadHandle (long handle)
	{
		// The handle is printed in decimal, e.g. BadHandle(-1) gives "Illegal handle '-1'.".
		return "Illegal handle '" + handle + "'.";
	}

	/**
	 * Create error message for unsupported return type.
	 *
	 * @param type The unsupported return type.
	 * @return A descriptive error message.
	 */
	public static String UnsupportedReturnType (String type)
	{
		return "Unsupported event type '" + type + "'.";
	}

	/**
	 * Create error message for unexpected return type.
	 *
	 * @param type The unexpected return type.
	 * @return A descriptive error message.
	 */
	public static String UnexpectedReturnType (String type)
	{
		return "Unexpected return type '" + type + "'.";
	}

	/**
	 * Create error message for unsupported event type.
	 *
	 * @param type The unsupported event type.
	 * @return A descriptive error message.
	 */
	public static String UnsupportedEventType (String type)
	{
		return "Unsupported event type '" + type + "'.";
	}

	/**
	 * Create error message for unsupported action.
	 *
	 * @param action The unsupported action.
	 * @return A descriptive error message.
	 */
	public static String UnsupportedAction (String action)
	{
		return "Unsupported action '" + action + "'.";
	}

	/**
	 * Broken switch error message.
	 */
	public static final String BROKEN_SWITCH = "Broken switch.";

	/**
	 * Prefix for every parse message, so parse failures can be told apart by their leading text;
	 * note the two trailing spaces.
	 */
	private final static String PARSE = "Parse Error!  ";

	/**
	 * Session closed.
	 */
	static final String SESSION_CLOSED= "Session closed.";

	/**
	 * A response carried a different handle than the request.
	 */
	static final String HANDLE_MISMATCH = "Handle mismatch.";

	/**
	 * An integer was expected in the input stream of tokens.
	 */
	static final String EXPECTING_INT =
		PARSE + "Expecting integer.";

	/**
	 * A long integer was expected in the input stream of tokens.
	 */
	static final String EXPECTING_LONG =
		PARSE + "Expecting long.";

	/**
	 * Nothing more in the input stream to parse.
	 */
	public static final String END_OF_STREAM = "End of stream.";

	/**
	 * No class schema name input.
	 */
	static final String NO_CLASS_NAME =
		PARSE + "No class schema name.";

	/**
	 * No attribute schema name input.
	 */
	static final String NO_ATTRIBUTE_NAME =
		PARSE + "No attribute schema name.";

	/**
	 * Unrecognized keyword parsed.
	 */
	static final String KEYWORD_EXPECTED =
		PARSE + "Expecting keyword.";

	/**
	 * Boolean keyword expected.
	 */
	static final String BOOLEAN_EXPECTED =
		PARSE + "Expecting boolean keyword.";

	/**
	 * Integer expected.
	 */
	static final String INTEGER_EXPECTED =
		PARSE + "Expecting integer.";

	/**
	 * String expected.
	 */
	static final String STRING_EXPECTED =
		PARSE + "Expecting string.";

	/**
	 * Illegal number.
	 */
	static final String BAD_NUMBER =
		PARSE + "Illegal number.";

	/**
	 * Identifiers unsupported.
	 */
	static final String IDENT_UNSUPPORTED =
		PARSE + "Identifiers unsupported.";

	/**
	 * Illegal character.
	 */
	static String ExpectingChar (char theCharacter)
	{
		// Example: ExpectingChar('{') gives "Parse Error!  Expecting character '{'.".
		return PARSE + "Expecting character '" + theCharacter + "'.";
	}

	/**
	 * Missing naming attribute.
	 */
	static String NoNamingAttributeSchema (String className)
	{
		return PARSE + "Class '" + className + "' missing naming attribute schema.";
	}

	/**
	 * Undefined class schema.
	 */
	public static String NoClassSchema (String schema)
	{
		return "Class schema '" + schema + "' undefined.";
	}

	/**
	 * Undefined attribute schema.
	 */
	public static String NoAttributeSchema (String schema)
	{
		return "Attribute schema '" + schema + "' undefined.";
	}

	/**
	 * Illegal parameter value.
	 */
	public static String BadParam (String param, String value)
	{
		// The value is printed before the parameter name, and this message has no closing period.
		return "Illegal value '" + value + "'  for parameter '" + param + "'";
	}

	/**
	 * Parameter value is out of range.
	 */
	public static String ParamOutOfRange (String param, String value)
	{
		// Example: ParamOutOfRange("basePort", "65535") gives "Out-of-range value '65535' for
		// parameter 'basePort'".
		return "Out-of-range value '" + value + "' for parameter '" + param + "'";
	}
}
