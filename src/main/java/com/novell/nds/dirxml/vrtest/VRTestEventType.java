/*
 * A fixed set of three event types built from the matching command names, so callers always
 * receive one of the three shared instances. lookupType maps an exact name such as MODIFY to its
 * instance; the comparison uses compareTo, so it is case-sensitive, and any other name raises an
 * unsupported-event-type error.
 */
package com.novell.nds.dirxml.vrtest;

public class VRTestEventType implements Constants {

	public static final VRTestEventType CREATE =
		new VRTestEventType(VRTestCommand.CREATE);
	public static final VRTestEventType MODIFY =
		new VRTestEventType(VRTestCommand.MODIFY);
	public static final VRTestEventType DELETE =
		new VRTestEventType(VRTestCommand.DELETE);

	private String type;

	static VRTestEventType lookupType(String type)
		throws VRTestException {

		if (CREATE.equals(type)) {
			return CREATE;
		} else if (MODIFY.equals(type)) {
			return MODIFY;
		} else if (DELETE.equals(type)) {
			return DELETE;
		} else {
			throw new VRTestException(Errors.UnsupportedEventType(type));
		}
	}

	private VRTestEventType() {

	}

	private VRTestEventType(String aType) {

		type = aType;
	}

	final boolean equals(String aType) {

		return type.compareTo(aType) == SAME_STRING;
	}

	public final String toString() {
		return type;
	}
}
