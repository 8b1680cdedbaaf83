package com.novell.nds.dirxml.driver.xds;

import java.util.regex.Pattern;

/** 
* <P>If one parameter contains legal value constraints and one of those
* constraints is this class, then it checks the parameter against a
* regular expression pattern and returns valid if the pattern matches.
* <p><code>null</code> values are considered valid.</p>
*/
public class RegExConstraint extends Constraint {
	private Pattern pattern;

	/** 
	* <p>Valid values must match the given pattern -- specified in the 
	* java.util.regex.Pattern flags and syntax (NOT POSIX, but very
	* similar).</p>
	*/
	public RegExConstraint(String somePattern, int flags) {
		// A null pattern is rejected up front with a clear message.
		if (somePattern == null)
			throw new IllegalArgumentException("Null is not a valid regular expression pattern.");

		// An invalid pattern throws PatternSyntaxException from Pattern.compile() here.
		this.pattern = Pattern.compile(somePattern, flags);

		setOperator(LogicalOp.AND);
		addConstraint(this);
	}

	/** 
	* <p>Valid values must match the given pattern -- specified in the 
	* java.util.regex.Pattern syntax (NOT POSIX, but very
	* similar).</p>
	*/
	public RegExConstraint(String somePattern) {
		if (somePattern == null)
			throw new IllegalArgumentException("Null is not a valid regular expression pattern.");

		this.pattern = Pattern.compile(somePattern);

		setOperator(LogicalOp.AND);
		addConstraint(this);
	}

	/**
	 * A null value passes; any other value is matched against its toString(), and matches()
	 * requires the whole string to match, not just a substring.
	 */
	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
		if (someValue == null)
			return true;
		else
			return this.pattern.matcher(someValue.toString()).matches();
	}

	String getLegalValues() {
		// For example, pattern "a+" prints as "a+ (regular expression)".
		return new StringBuffer().append(this.pattern.pattern()).append(LOOKUPS).toString();
	}
	private final static String LOOKUPS = " (regular expression)";

	/** For sorting and such. */
	public int hashCode() {
		// This hash depends on the Pattern object. equals() uses reference identity, so two
		// constraints compiled separately from the same source text are not equal.
		return this.pattern.hashCode();
	}

	/** Two instances are equal only if they share the same compiled pattern object.
	*/
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof RegExConstraint) {
			RegExConstraint oc = (RegExConstraint)o;

			equal = (this.pattern == oc.pattern);
		} else if (o instanceof ConstraintGroup) {
			//Just for Constraint.equals()
			ConstraintGroup og = (ConstraintGroup)o;
			equal = (og.constraints.size() == 1);
			if (equal)
				equal = this.equals(og.constraints.get(0));
		}
		return equal;
	}

	// See Constraint.cloneAsNeeded.
	public Object cloneAsNeeded(boolean sameParameter) {
		// This doesn't contain parameter-specific info.
		return this;
	}

	public boolean forStructured() { return false; }
	public boolean forScalar() { return true; }
	boolean isType() { return false; }
	boolean isSatisfied() { return true; }

	/** This constraint can be applied to any number of scalar parameters. */
	public boolean canBeAppliedToMultipleParams() { return true; }

	boolean isStateful() { return false; }
	boolean isIndependent() { return true; }

}
