package com.novell.nds.dirxml.vrtest;

/**
 *
 * Shared constants.
 *
 * @exclude
 */
interface Constants
{
	/**
	 * Quote character.
	 */
	public static final char QUOTE_CHAR = '"';

	/**
	 * Backslash character.
	 */
	public static final char BACKSLASH_CHAR = '\\';

	/**
	 * Tab character.
	 */
	public static final char TAB_CHAR = '\t';

	/**
	 * Escape character.
	 */
	public static final char ESCAPE_CHAR = '\\';

	/**
	 * Plus character.
	 */
	public static final char PLUS_CHAR = '+';

	/**
	 * Minus character.
	 */
	public static final char MINUS_CHAR = '-';

	/**
	 * Decimal character.
	 */
	public static final char DECIMAL_CHAR = '.';

	/**
	 * Underscore character.
	 */
	public static final char UNDERSCORE_CHAR = '_';

	/**
	 * Period character.
	 */
	public static final char PERIOD_CHAR = '.';

	/**
	 * Space character.
	 */
	public static final char SPACE_CHAR = ' ';

	/**
	 * Left curley brace character.
	 */
	public static final char LEFT_CURLEY_BRACE_CHAR = '{';

	/**
	 * Right curley brace character.
	 */
	public static final char RIGHT_CURLEY_BRACE_CHAR = '}';

	/**
	 * Zero character.
	 */
	public static final char ZERO_CHAR = '0';

	/**
	 * Empty size.
	 */
	public static final int EMPTY_SIZE = 0;

	/**
	 * First array index.
	 */
	public static final int FIRST_INDEX = 0;

	/**
	 * The maximum port value.
	 */
	public static final int PORT_MAX = 65535;

	/**
	 * The minimum port value.
	 */
	public static final int PORT_MIN = 0;

	/**
	 * End of stream.
	 */
	public static final int END_OF_STREAM = -1;

	/**
	 * Decimal radix.
	 */
	public static final int DECIMAL_RADIX = 10;

	/**
	 * Hexadecimal radix.
	 */
	public static final int HEX_RADIX = 16;

	/**
	 * Zero result for comparisons.
	 */
	public static final int SAME_STRING = 0;

	/**
	 * Returned when a character is not found by a string search.
	 */
	public static final int CHAR_NOT_FOUND = -1;

	/**
	 * Empty string constant.
	 */
	public static final String EMPTY_STRING = "";

	/**
	 * Backslash string constant.
	 */
	public static final String BACKSLASH_STRING = "\\";

	/**
	 * Zero string constant.
	 */
	public static final String ZERO_STRING = "0";

	/**
	 * One string constant.
	 */
	public static final String ONE_STRING = "1";

	/**
	 * Yes string constant.
	 */
	public static final String YES_STRING = "yes";

	/**
	 * No string constant.
	 */
	public static final String NO_STRING = "no";

	/**
	 * Comma string constant.
	 */
	public static final String COMMA_STRING = ",";

	/**
	 * Right curley brace string constant.
	 */
	public static final String RIGHT_CURLEY_BRACE_STRING = "}";

	/**
	 * Left curley brace string constant.
	 */
	public static final String LEFT_CURLEY_BRACE_STRING = "{";

	/**
	 * Maximum length of an object path.
	 */
	public static final int OBJECT_PATH_MAXLENGTH = 2048;

	/**
	 * Maximum length of a unique ID.
	 */
	public static final int UNIQUE_ID_MAXLENGTH = 10;

	/**
	 * No more VRTest tokens to process.
	 */
	public static final com.novell.nds.dirxml.vrtest.VRTestToken NO_MORE_TOKEN = null;
}
