package com.novell.nds.dirxml.driver.xds;

/**
 * Literal forms of DTD attribute values.
 */
final class DTD {

	static final String TRUE = "true";
	static final String FALSE = "false";

	/**
	 * ParamElement_isContentSensitive compares attribute text against the same TRUE literal.
	 */
	static String GetStringValue(boolean value) {
		return value ? TRUE : FALSE;
	}

	private DTD() {}
}
