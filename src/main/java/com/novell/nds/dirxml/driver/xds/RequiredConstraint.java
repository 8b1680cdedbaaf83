package com.novell.nds.dirxml.driver.xds;

/** 
* <P>Marks a parameter as required through the Constraint API.</P>
*/
public class RequiredConstraint extends Constraint {
	/** A convenient instance for adding. */
	public static final RequiredConstraint REQUIRED = new RequiredConstraint();

	public RequiredConstraint() {
		// The constructor sets the required flag, inverts the meaning, uses OR and registers
		// itself, then freezes the instance, because the shared REQUIRED instance must not be
		// altered.
		setRequired();

		setNOT();
		setOperator(LogicalOp.OR);
		addConstraint(this);
		
		//Cannot be modified.
		setConstant();
	}

	// See Constraint.checkValidValue.
	boolean isValidValue(Parameter someParam, Object someValue, Object[] typedValue) {
		// An ANY-typed parameter with a null value still passes if it has content; structured
		// parameters pass when set; scalar parameters pass when the value is non-null.
		if (someParam.getDataType() == DataType.ANY) {
			return (someValue == null) ? someParam.hasContent() : true;
		} else if (someParam.isStructured()) // Is "set"
			return someParam.isSet();
		else
			return someValue != null;
	}

	String getLegalValues() {
		// These are the values that fail, printed because the constraint is negated with setNOT().
		return "null, '' (empty string)";
	}

	/** So large groups (>1) can be properly hashed. */
	public int hashCode() {
		// Every instance hashes alike, matching equals(), which treats all instances as equal.
		return HASH_REQUIRED;
	}

	/** Compare objects. */
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof RequiredConstraint)
			equal = true;
		else if (o instanceof ConstraintGroup) {
			//Just for Constraint.equals()
			ConstraintGroup og = (ConstraintGroup)o;
			equal = (og.constraints.size() == 1);
			if (equal)
				equal = this.equals(og.constraints.get(0));
		}
		return equal;
	}

	// See Constraint.cloneAsNeeded.
	Object cloneAsNeeded(boolean sameParameter) {
		// This doesn't contain parameter-specific info.
		return this;
	}

	/** This constraint can be applied to structured parameters. */
	public boolean forStructured() { return true; }

	/** This constraint can be applied to scalar parameters. */
	public boolean forScalar() { return true; }
	boolean isType() { return false; }
	boolean isSatisfied() { return true; }
	boolean isStateful() { return false; }

	boolean isIndependent() { return true; }

	/** This constraint can only be applied to a single parameter. */
	public boolean canBeAppliedToMultipleParams() { return false; }

}
