package com.novell.nds.dirxml.driver.xds;

/**
* <P>A lightweight data type constraint that provides string data output.
* Values that are already Strings are accepted as they are; other values
* are converted with <code>toString()</code>.</P>
*/
final class StringConstraint extends Constraint {
	StringConstraint() {
		setOperator(LogicalOp.AND);
	}

	// See Constraint.checkValidValue.
	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
		boolean valid = true;

		if (someValue != null) {
			Class clazz = someValue.getClass();
			// A value that is already a String is left as it is, so typedValue is not touched; any
			// other value has its toString() stored.
			if (clazz != stringClass()) {
				String text = someValue.toString();
				// A toString() that returns null makes the value invalid.
				if (text == null) {
					valid = false;
					typedValue[0] = null;
				} else
					typedValue[0] = text;
			}
		}

		return valid;
	}

	String getLegalValues() {
		return "string (data type)";
	}

	/** So large groups (>1) can be properly hashed. */
	public int hashCode() {
		return this.getClass().getName().hashCode();
	}

	/** Compare objects. */
	public boolean equals(Object o) {
		if (o == null)
			return false;

		return this.getClass() == o.getClass();
	}

	// See Constraint.cloneAsNeeded.
	Object cloneAsNeeded(boolean sameParameter) {
		// This doesn't contain parameter-specific info.
		return this;
	}

	/** This constraint can be applied to scalar parameters. */
	public boolean forScalar() { return true; }

	/** This constraint cannot be applied to structured parameters. */
	public boolean forStructured() { return false; }

	/** This is a data type constraint. */
	boolean isType() { return true; }

	/** Cannot track states. */
	boolean isStateful() { return false; }

	boolean isIndependent() { return true; }
	

	/** This constraint can be applied to any number of parameters. */
	public boolean canBeAppliedToMultipleParams() { return true; }

	boolean isSatisfied() { return true; }


	static Class stringClass;

	/** Class.forName("java.lang.String"), looked up once and cached. */
	static Class stringClass() {
		return (stringClass == null)	    
		? (stringClass = classForName("java.lang.String"))
		: stringClass;
	}

	/** Class.forName() without the checked exception. */
	static Class classForName(String className) {
		Class newClass = null;
		try {
			newClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			throw (NoClassDefFoundError)error.initCause(e);
		}

		return newClass;
	}

}
