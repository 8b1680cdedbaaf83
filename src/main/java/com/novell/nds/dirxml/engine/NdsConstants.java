/*
 * Holds directory request codes, modification kinds, attribute and pseudo-attribute names, name
 * delimiter sets and trace color escapes. The two package-private helpers wrap a driver state or
 * start option label, looked up through DxConst, in a color push and pop, so trace output returns
 * to its previous color afterwards. The pseudo-attribute helpers return fixed syntax and search
 * operator numbers, with a special case only for the rdn pseudo-attribute.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.util.DxConst;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dstrace.DDSTrace;

public final class NdsConstants
{
	/**
	 * These request codes overlap the modification kinds below in value, so which set a number
	 * belongs to depends on where it is used.
	 */
	public static final int DSV_READ_ENTRY_INFO = 2;
	public static final int DSV_READ = 3;
	public static final int DSV_LIST = 5;
	public static final int DSV_SEARCH = 6;
	public static final int DSV_ADD_ENTRY = 7;
	public static final int DSV_REMOVE_ENTRY = 8;
	public static final int DSV_MODIFY_ENTRY = 9;
	public static final int DSV_MODIFY_RDN = 10;
	public static final int DSV_CHANGE_PASSWORD = 55;

	public static final int DSV_ADD_ATTRIBUTE = 0;
	public static final int DSV_REMOVE_ATTRIBUTE = 1;
	public static final int DSV_ADD_VALUE = 2;
	public static final int DSV_REMOVE_VALUE = 3;
	public static final int DSV_ADDITIONAL_VALUE = 4;
	public static final int DSV_OVERWRITE_VALUE = 5;
	public static final int DSV_CLEAR_ATTRIBUTE = 6;
	public static final int DSV_CLEAR_VALUE = 7;

	/**
	 * Negative codes stay clear of every non-negative request and modification code above.
	 */
	public static final int DSV_ADD_ASSOCIATION = -1;
	public static final int DSV_REMOVE_ASSOCIATION = -2;
	public static final int DSV_MODIFY_ASSOCIATION = -3;
	public static final int DSV_STATUS = -4;
	public static final int DSV_MOVE = -5;
	public static final int DSV_RENAME = -6;
	public static final int DSV_QUERY_SCHEMA = -7;
	public static final int DSV_CHECK_PASSWORD = -8;

	public static final int DSV_CHECK_OBJECT_PASSWORD = -9;
	public static final int DSV_GET_NAMED_PASSWORD = -10;

	/**
	 * This value lies far below the other negative codes, so it matches none of them.
	 */
	public static final int IGNORE_ELEMENT = -100;

	public static final String OBJECT_CLASS = "Object Class";

	//////////////////////////////////////////////////////////////////////
	//
	// Pseudo-attributes.
	//

	public static final String ENTRY_RIGHTS = "[Entry Rights]";

	/**
	 * This is the prefix shared by pseudo-attribute names. The helpers below match against it and
	 * against PSEUDO_ATTR_RDN without regard to case.
	 */
	public static final String PSEUDO_ATTR_BASE = "[Entry].";
	public static final String PSEUDO_ATTR_RDN = "[Entry].rdn";


	//////////////////////////////////////////////////////////////////////
	//
	// Delimiter strings, some also available as character arrays.
	//

	/**FSLASH delim-pair */
	public static final String DCLIENT_FSLASH_DELIM = "00./+=*\\";
	public static final char FSLASH_DELIM_CHAR = '/';

	/**Slash delim-pair */
	public static final String DCLIENT_SLASH_DELIM = "00.\\+=*'";
	public static final char SLASH_DELIM_CHAR = '\\';

	/**Quoted slash delim-pair */
	public static final String DCLIENT_QSLASH_DELIM = "10.\\+=*'";

	/**Dot delim-pair */
	public static final String DCLIENT_DOT_DELIM = "00..+=*\\";

	/**Quoted dot delim-pair */
	public static final String DCLIENT_QDOT_DELIM = "10..+=*\\";

	/**LDAP delim-pair */
	public static final String DCLIENT_LDAP_DELIM = "10,,+=*\\\r<>#;\"";


	/**Slash delim-pair as characters */
	public static final char[] SLASH_DELIMS_ARRAY =
		DCLIENT_SLASH_DELIM.toCharArray();

	/**Quoted slash delim-pair as characters */
	public static final char[] QSLASH_DELIMS_ARRAY =
		DCLIENT_QSLASH_DELIM.toCharArray();

	public static final String ALIAS = "Alias";

	/**Slash delim-pair */
	public static final String DCLIENT_DEFAULT_DELIM = DCLIENT_SLASH_DELIM;
	/**
	 * These alias the slash forms, so editing DCLIENT_SLASH_DELIM or SLASH_DELIM_CHAR also changes
	 * the defaults.
	 */
	public static final char DEFAULT_DELIM_CHAR = SLASH_DELIM_CHAR;

	////////////////////////////////////////////////
	//
	// Color codes for dstrace.
	//

	public static final String BLACK	= "%0C";
	/**
	 * The color codes run from %0C through %15C. PUSHCOLOR and POPCOLOR save and restore the
	 * current color around a span of text.
	 */
	public static final String BLUE		= "%1C";
	public static final String GREEN	= "%2C";
	public static final String CYAN		= "%3C";
	public static final String RED		= "%4C";
	public static final String PURPLE	= "%5C";
	public static final String BROWN	= "%6C";
	public static final String GREY		= "%7C";
	public static final String DRGREY	= "%8C";
	public static final String BRBLUE	= "%9C";
	public static final String BRGREEN	= "%10C";
	public static final String BRCYAN	= "%11C";
	public static final String BRRED	= "%12C";
	public static final String BRPURPLE	= "%13C";
	public static final String YELLOW	= "%14C";
	public static final String WHITE	= "%15C";
	public static final String PUSHCOLOR= "%+C";
	public static final String POPCOLOR	= "%-C";

	public static final int REPLICA_TYPE_SPARSE_WRITE = 4;
	public static final int REPLICA_TYPE_SPARSE_READ = 5;

	/**
	 * This is a bit flag, tested with a bitwise AND against a class characteristics value.
	 */
	public static final int CLASS_CHARACTERISTICS_AUXILIARY = 0x00000020;

	/**
	 * Get a string in color for a driver state.
	 * @param state state integer.
	 * @param color color to surround string with.
	 * @return string in color representing the state.
	 */
	static String getDriverStateString(int state, int color)
	{
		// The result is PUSHCOLOR, the escape for color, the state label and then POPCOLOR, so
		// text after it keeps the color that was in effect before. The 32 is only the initial
		// capacity.
		StringBuffer s = new StringBuffer(32);
		s.append(PUSHCOLOR);
		s.append(DDSTrace.getColorString(color));

		s.append(DxConst.getDriverStateString(state));

		s.append(POPCOLOR);
		return s.toString();
	}

	/**
	 * Get a string in color for a driver option.
	 * @param option start option integer.
	 * @param color color to surround string with.
	 * @return string in color representing the option.
	 */
	static String getDriverStartOptionString(int option, int color)
	{
		// This uses the same push, color, label and pop layout as getDriverStateString, with the
		// label taken from the start option.
		StringBuffer s = new StringBuffer(32);
		s.append(PUSHCOLOR);
		s.append(DDSTrace.getColorString(color));

		s.append(DxConst.getDriverStartOptionString(option));

		s.append(POPCOLOR);
		return s.toString();
	}

	public static int getPseudoAttrSyntax(String attrName)
	{
		// Names outside the "[Entry]." prefix and other pseudo-attributes keep 0. For example,
		// "[ENTRY].RDN" yields 3, while "[Entry].cn" and "Surname" yield 0.
		int syntax = 0;			// default
		if (StringUtil.startsWithIgnoreCase(attrName, PSEUDO_ATTR_BASE))
		{
			if (attrName.equalsIgnoreCase(PSEUDO_ATTR_RDN))
			{
				syntax = 3;
			}
		}

		return syntax;
	}

	public static int getPseudoAttrSearchOperator(String attrName)
	{
		// The selection matches getPseudoAttrSyntax: 16 only for the rdn pseudo-attribute, and 7
		// for every other name.
		int operator = 7;

		if (StringUtil.startsWithIgnoreCase(attrName, PSEUDO_ATTR_BASE))
		{
			if (attrName.equalsIgnoreCase(PSEUDO_ATTR_RDN))
			{
				operator = 16;
			}
		}
		return operator;
	}

	/**
	 * Message source for this class.
	 */
	private static LocalizedMessageSource messageSource
		= new LocalizedMessageSource("com.novell.nds.dirxml.engine.NdsConstants");
}
