package com.novell.nds.dirxml.driver.xds;

/**
* <P>A lightweight data type constraint that converts values to shorts
* as needed.</P>
*/
final class ShortConstraint extends Constraint {
	ShortConstraint() {
		setOperator(LogicalOp.AND);
	}

	// See Constraint.checkValidValue.
	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
		boolean valid = true;

		if (someValue != null) {
			// A value that is already a Short passes unchanged; anything else is parsed from its
			// trimmed text. For example, " 42 " gives 42, while "40000" fails because it is
			// outside the short range.
			if (someValue.getClass() != shortClass())
				try {
					String text = someValue.toString();
					if (text == null) {
						valid = false;
						// typedValue must have at least one element whenever a conversion happens.
						typedValue[0] = null; 
					} else
						typedValue[0] = new Short(text.trim());
				} catch (NumberFormatException nfe) {
					valid = false;
				}
		}

		return valid;
	}

	String getLegalValues() {
		return "-32768...32767";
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

	boolean isIndependent() { return true; }

	/** This constraint can be applied to any number of parameters. */
	public boolean canBeAppliedToMultipleParams() { return true; }

	boolean isSatisfied() { return true; }

	/** This constraint can be applied to scalar parameters. */
	public boolean forScalar() { return true; }

	/** This constraint cannot be applied to structured parameters. */
	public boolean forStructured() { return false; }

	/** This is a data type constraint. */
	boolean isType() { return true; }

	/** Cannot track states. */
	boolean isStateful() { return false; }

	static Class shortClass;

	/** Class.forName("java.lang.Short"), looked up once and cached. */
	static Class shortClass() {
		// The lazy cache has no lock; at worst two threads both look up the same class.
		return (shortClass == null)
		? (shortClass = classForName("java.lang.Short"))
		: shortClass;
	}

	/** Class.forName(), but without the checked exception. */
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
