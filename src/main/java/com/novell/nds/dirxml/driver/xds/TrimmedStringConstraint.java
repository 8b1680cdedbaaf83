package com.novell.nds.dirxml.driver.xds;

/**
 * Instances of this class specify that the value of the parameter to which
 * this constraint is assigned must be a String.  Values that are Strings or
 * not are trimmed by using {@link String#trim()}.  Value that are not Strings
 * are converted into Strings using {@link Object#toString()} prior to
 * trimming.
 * <P>
 * This type of constraint is stateless, constant and independent.
 */
final class TrimmedStringConstraint extends Constraint {

    /**
     * Constructor.
     */
    TrimmedStringConstraint() {
        setOperator(LogicalOp.AND);
    }

    /**
     * Writes the trimmed string into typedValue[0]; e.g. "  a b " becomes "a b". A null value is
     * valid and leaves typedValue[0] unchanged. Only a toString() returning null makes the value
     * invalid.
     */
    boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
	boolean valid = true;

	if (someValue != null) {
	    /*
	     * Usually the value passed in 'someValue' is a String.  If it
	     * is, it is simply trimmed and the trimmed version is used as
	     * return value, which avoids calling toString().  Otherwise
	     * someValue.toString() is used.
	     */
	    if (someValue.getClass() == String.class) {
		// String is final, so this class test matches every String.
		typedValue[0] = ((String) someValue).trim();
	    } else {
		String string = someValue.toString();
		if (string == null) {
		    valid = false;
		    typedValue[0] = null;
		} else {
		    typedValue[0] = string.trim();
		}
	    }
	}

	return valid;
    }

    String getLegalValues() {
        return "string (data type)";
    }

    /**
     * All instances are equal by equals(), so the hash code depends only on the class.
     */
    public int hashCode() {
        return this.getClass().getName().hashCode();
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else {
            return this.getClass() == o.getClass();
        }
    }

    /**
     * Stateless, so the one instance is shared rather than copied.
     */
    Object cloneAsNeeded(boolean sameParameter) {
        return this;
    }

    public boolean forStructured() {
        /*
         * A string is a scalar, never a structured.  Thus we return false
         * in here.
         */
        return false;
    }
    
    public boolean forScalar() {
        return true;
    }

    boolean isType() {
        return true;
    }

    public boolean canBeAppliedToMultipleParams() {
        /*
         * This constraint is constant and stateless, thus it can be applied
         * to many different parameters.
         */
        return true;
    }

    boolean isStateful() {
        return false;
    }

    boolean isIndependent() {
        return true;
    }
    
    boolean isSatisfied() {
        return true;
    }
}
