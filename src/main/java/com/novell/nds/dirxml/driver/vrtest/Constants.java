/*
 * Shared constants: first list index, valid port range, string-compare and search sentinels.
 */
package com.novell.nds.dirxml.driver.vrtest;

interface Constants
{
	static final int FIRST_INDEX= 0;
	static final int PORT_MAX= 65535;
	static final int PORT_MIN= 1;
	static final int SAME_STRING= 0;
	static final int CHAR_NOT_FOUND= -1;
	static final String ZERO_STRING= "0";
}
