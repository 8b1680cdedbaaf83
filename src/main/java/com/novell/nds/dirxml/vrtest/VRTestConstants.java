package com.novell.nds.dirxml.vrtest;

/**
 * VRTestConstants - <code>VRTestConstants</code> is a interface that
 * specifies framework constants that are not specific to a particular class.
 */
public interface VRTestConstants {

//
// Constants
//

	static final int NO_MAX_LENGTH = -1;

	/**
	 * The char and String forms must name the same single backslash.
	 */
	static final char PATH_DELIMITER_CHAR = '\\';
	static final String PATH_DELIMITER_STRING = "\\";

	/**
	 * Fixed attribute names.
	 */
	static final String OBJECT_PATH = "Object Path";
	static final String UNIQUE_ID = "Unique Id";
}
