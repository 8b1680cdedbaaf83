/*
 * Fixed command name strings; VRTestEventType builds its CREATE, MODIFY and DELETE types from the
 * matching entries here.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestCommand {

	static final String CREATE = "CREATE";
	static final String MODIFY = "MODIFY";
	static final String DELETE = "DELETE";
	static final String FINDFIRST = "FINDFIRST";
	static final String FINDNEXT = "FINDNEXT";
	static final String FINDCLOSE = "FINDCLOSE";
	static final String GETATTRIBUTES = "GETATTRIBUTES";
	static final String GETCOUNT = "GETCOUNT";
	static final String GETSCHEMA = "GETSCHEMA";
	static final String GETCLIENTID = "GETCLIENTID";
}
