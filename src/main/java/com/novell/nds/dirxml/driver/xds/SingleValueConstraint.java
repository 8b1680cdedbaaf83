package com.novell.nds.dirxml.driver.xds;

/** 
* <P>This constraint enforces a cardinality (single value) on scalar parameters
* and a cardinality of 0 or 1 on structured parameters.</P>
*/
public final class SingleValueConstraint extends Constraint {
	static final SingleValueConstraint SINGLE_VALUE = new SingleValueConstraint();

	private int count;

	public SingleValueConstraint() {
		count = 0;
		setOperator(LogicalOp.AND);
		addConstraint(this);
	}

	// See Constraint.checkValidValue.
	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
		if  (param.isScalar()) {
			boolean valid = true;
			if (someValue != null) {
				// The count persists across calls, so the second non-null value fails. This is why
				// cloneAsNeeded gives each use a new instance, and why the shared SINGLE_VALUE
				// counts across every parameter it checks.
				if (++this.count > 1)
					return false;
			}

			return valid;
		} else if (param.isStructured()) {
			// A structured parameter passes only when no further instance follows it.
			return param.getNext() == null;
		} else
			throw new RuntimeException("Broken IF-ELSE statement.");
	}

	String getLegalValues() {
		return "value? (once or not at all)";
	}

	/** So large groups (>1) can be properly hashed. */
	public int hashCode() {
		return HASH_SINGLE_VALUE;
	}

	/** Compare objects. */
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof SingleValueConstraint)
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
		// The value count is state, so every use gets a fresh instance.
		return new SingleValueConstraint();
	}
	
	/** This constraint can be applied to structured parameters. */
	public boolean forStructured() { return true; }

	/** This constraint can be applied to scalar parameters. */
	public boolean forScalar() { return true; }

	boolean isType() { return false; }
	boolean isSatisfied() { return true; }
	boolean isCardinality() { return true; }

	/** This constraint can only be applied to a single parameter. */
	public boolean canBeAppliedToMultipleParams() { return false; }

	boolean isStateful() { return true; }
	boolean isIndependent() { return true; }
}
