package com.novell.nds.dirxml.vrtest;

/**
 * The metadata supplies the case rule and must be non-null for any comparison other than identity.
 */
public class VRTestIdentifier implements Constants {

	String value;
	VRTestMetaData metaData;

	// Reference to String.class, looked up lazily by equals().

	static Class stringClass;

	// Reference to VRTestIdentifier.class, looked up lazily by equals().

	static Class identifierClass;

	VRTestIdentifier(String someValue, VRTestMetaData someMetaData) {

		value = someValue;
		metaData = someMetaData;
	}

//
// String methods.
//

	public String toString() {

		return value;
	}

//
// Object comparison methods.
//

	public boolean equals(Object o) {

		// Handle nulls.

		if (o == null) {

			return false;

		// Comparison is with itself.

		} else if (o == this) {

			return true;

		// Comparison is with a string.

		} else if (o.getClass() ==
			(stringClass == null ? (stringClass = classForName(
				"java.lang.String")) : stringClass)) {

			if (metaData.isCaseSensitive()) {

				return (value.compareTo((String)o) == SAME_STRING);

			} else {

				return value.equalsIgnoreCase((String)o);
			}

		// Comparison is with another instantiation of this class.

		} else if (o.getClass() ==
			(identifierClass == null ?
				(identifierClass = classForName(
					"com.novell.nds.dirxml.vrtest.VRTestIdentifier")) :
				identifierClass)) {

			// Only this identifier's metadata decides the case rule, so two identifiers with
			// different rules can disagree on equality.
			if (metaData.isCaseSensitive()) {

				return (value.compareTo(o.toString()) == SAME_STRING);

			} else {

				return value.equalsIgnoreCase(o.toString());
			}

		// Undefined comparison.

		} else {

			return false;
		}
	}

	public boolean equals(String someString) {

		if (someString == null) {

			return false;

		} else {

			if (metaData.isCaseSensitive()) {

				return (value.compareTo(someString) == SAME_STRING);

			} else {

				return value.equalsIgnoreCase(someString);
			}
		}
	}

	public boolean equals(VRTestIdentifier someIdentifier) {

		if (someIdentifier == null) {

			return false;

		} else {

			if (metaData.isCaseSensitive()) {

				return (value.compareTo(someIdentifier.toString()) == SAME_STRING);

			} else {

				return value.equalsIgnoreCase(someIdentifier.toString());
			}
		}
	}

//
// Class specific methods.
//
	static Class classForName(String className) {

		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
