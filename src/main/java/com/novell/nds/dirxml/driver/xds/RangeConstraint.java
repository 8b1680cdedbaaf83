package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;

/** 
*<P>This class may be used in one of two ways:<UL>
* <LI>To establish a range in which all legal values must fall.  Example:
* <pre>RangeConstraint('A', 'M');</pre></LI>
* <LI>To compare values against a single number with an equality operator.
* Example: <code>POSITIVE</code> returns invalid for any value less than or
* equal to zero.</LI>
*</UL></P>
*
* <p>Note: the ranges specified by the through constructors are <i>inclusive</i>.</p>
*/
public final class RangeConstraint extends Constraint {
	/** All values must be greater than zero. <i>Not a "between" range constraint.</i> */
	public static final RangeConstraint POSITIVE;
	/** All values must be less than zero. <i>Not a "between" range constraint.</i> */
	public static final RangeConstraint NEGATIVE;
	/** All values must be greater than or equal to zero. <i>Not a "between" range constraint.</i> */
	public static final RangeConstraint NON_NEGATIVE;

	/* The default value for the "empty" variable. */
	private static final boolean DEFAULT_EMPTY = false;

	static {
		RangeConstraint temp; 
		
		// Each constant is marked constant before it is published, so setNOT() and setEmpty()
		// cannot change the shared instance later.
		temp = new RangeConstraint(0L, EqualityOp.GT);
		temp.setConstant();
		POSITIVE = temp;

		// This repeats the setConstant() call above on the same object and has no further effect.
		POSITIVE.setConstant();

		temp = new RangeConstraint(0L, EqualityOp.LT);
		temp.setConstant();

		NEGATIVE = temp;
		NEGATIVE.setConstant();
		
		temp = new RangeConstraint(0L, EqualityOp.GTE);
		temp.setConstant();

		NON_NEGATIVE = temp;
		NON_NEGATIVE.setConstant();
	}
 
	/** 
	* Valid values must fall between (and including) the two given characters.
	* The type of the parameter being validated is DataType.CHAR.
	*/
	public RangeConstraint(char first, char last) {
		init();
		// same is used only by getLegalValues(), to print one value instead of a "first...last"
		// range.
		this.same = (first == last);
		this.equalityOp = EqualityOp.NONE;
		setType(DataType.CHAR);
		this.comparator = Comparators.CHAR_SENSITIVE;
		// Character bounds are shown in single quotes by getLegalValues(); for example, ('A','M')
		// prints 'A'...'M'.
		this.isStringComparator = true; 
		this.first = new Character(first);
		this.last = new Character(last);
		setOperator(LogicalOp.AND);
		// Unlike the single-number constructors, the range constructors register themselves
		// through addConstraint().
		addConstraint(this);
	}

	/** Just like the range-specifying constructor, but uses a single value. */
	public RangeConstraint(char firstAndLast) {
		this(firstAndLast, firstAndLast);
	}

	/** 
	* <p>Valid values must fall between (and including) the two given numbers.</p>
	*
	* <p>NOTE: The type of the parameter being validated must be DataType.LONG.</p>
	*/
	public RangeConstraint(long first, long last) {
		init();
		this.same = (first == last);
		this.equalityOp = EqualityOp.NONE;
		setType(DataType.LONG);
		this.comparator = Comparators.LONG;
		this.isStringComparator = false; 
		this.first = new Long(first);
		this.last = new Long(last);
		setOperator(LogicalOp.AND);
		addConstraint(this);
	}

	/** Just like the range-specifying constructor, but uses a single value. */
	public RangeConstraint(long firstAndLast) {
		this(firstAndLast, firstAndLast);
	}

	/** 
	* <p>Valid values must fall between (and including) the two given numbers.</p>
	*
	* <p>NOTE: The type of the parameter being validated must be DataType.DOUBLE.</p>
	*/
	public RangeConstraint(double first, double last) {
		init();
		this.same = (first == last);
		this.equalityOp = EqualityOp.NONE;
		setType(DataType.DOUBLE);
		this.comparator = Comparators.DOUBLE;
		this.isStringComparator = false; 
		this.first = new Double(first);
		this.last = new Double(last);
		setOperator(LogicalOp.AND);
		addConstraint(this);
	}

	/** Just like the range-specifying constructor, but uses a single value. */
	public RangeConstraint(double firstAndLast) {
		this(firstAndLast, firstAndLast);
	}

	/** 
	* <p>Valid values must be greater than, less than, or equal to the 
	* given number.</p>
	*
	* <p>NOTE: The type of the parameter being validated must be DataType.LONG.</p>
	*
	* <p>NOTE: Long.MIN_VALUE with <code>less than</code> and Long.MAX_VALUE
	* with <code>greater than</code> make a constraint that no value passes.</p>
	*/
	public RangeConstraint(long someNumber, EqualityOp someOp) {
		// Checked before init() so that a null operator fails before any state is set.
		Lib.CheckParam(someOp, "someOp");
		init();

		//No value can satisfy these combinations.
		if (someNumber == Long.MIN_VALUE && someOp == EqualityOp.LT
		|| someNumber == Long.MAX_VALUE && someOp == EqualityOp.GT) {
			setEmpty();
		}

		this.same = false;
		this.equalityOp = someOp;
		this.first = new Long(someNumber);
		setType(DataType.LONG);
		this.comparator = Comparators.LONG;
		this.isStringComparator = false; 
		// last is null in single-number mode, and compare() reads it only when equalityOp is NONE.
		this.last = null;
		setOperator(LogicalOp.AND);
	}

	/** 
	* <p>Valid values must be greater than, less than, or equal to the 
	* given number.</p>
	*
	* <p>NOTE: The type of the parameter being validated must be DataType.DOUBLE.</p>
	*
	* <p>NOTE: Double.MIN_VALUE with <code>less than</code> and Double.MAX_VALUE
	* with <code>greater than</code> make a constraint that no value passes.</p>
	*/
	public RangeConstraint(double someNumber, EqualityOp someOp) {
		Lib.CheckParam(someOp, "someOp");
		init();

		// Double.MIN_VALUE is the smallest positive double, not the most negative one, so "less
		// than MIN_VALUE" still lets through zero and negative values; this still marks the
		// constraint empty.
		if (someNumber == Double.MIN_VALUE && someOp == EqualityOp.LT
		|| someNumber == Double.MAX_VALUE && someOp == EqualityOp.GT) {
			setEmpty();
		}

		this.same = false;
		this.equalityOp = someOp;
		this.first = new Double(someNumber);
		setType(DataType.DOUBLE);
		this.comparator = Comparators.DOUBLE;
		this.isStringComparator = false; 
		this.last = null;
		setOperator(LogicalOp.AND);
	}

	private void init() {
		this.empty = DEFAULT_EMPTY;
	}
	/** Inverts the meaning of the range. */
	public void setNOT() {
		checkConstant();
		this.not = true;
	}

	/** 
	* Sets the value for this range contraint such that the
	* <code>isValidValue()</code> method will return false for any non-null value.
	*/
	private void setEmpty() {
		checkConstant();
		this.empty = true;
	}

	/**
	 * A null value always passes, so an absent value is left for RequiredConstraint to judge.
	 */
	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue)  {
		boolean valid = true;
		if (someValue != null) {
			if (this.empty)
				valid = false;
			else
				valid = compare(someValue);
		}
		return valid; 
	}

	private boolean compare(Object someValue) {
		boolean returnVal;
		// compare() tests for exactly -1, 0 and 1, so the comparator must return only those
		// values; any other value counts as inside the range, or throws in the switch.
		int result = comparator.compare(someValue, first);

		// Was a range specified?
		if (this.equalityOp == EqualityOp.NONE) {
			// Yes, return true if: (1) the lower bound <= someValue, (2) someValue <= upper bound
			returnVal = (result != -1) && (comparator.compare(someValue, last) != 1);
		} else {
			// No, check using the specified equality operator
			switch (result) {
				case -1: // someValue < given number
					returnVal = EqualityOp.IsLessThan(this.equalityOp);
					break;
				case 0: // someValue == given number
					returnVal = EqualityOp.MayBeEqual(this.equalityOp);
					break;
				case 1: // someValue > given number
					returnVal = EqualityOp.IsGreaterThan(this.equalityOp);
					break;
				// Reached only if the comparator returns a value other than -1, 0 or 1.
				default:
					throw new RuntimeException("Broken SWITCH statement.");
			}
		}

		// if "not" is set, then the returned value is true only if the
		//  comparison does NOT succeed. 
		return not ? !returnVal : returnVal;
	}

	/**
	 * This text also drives hashCode() and equals(), so two constraints that print the same are
	 * treated as equal; the NOT flag is not part of it.
	 */
	String getLegalValues() {
		StringBuffer buffer = new StringBuffer(32);
		if (this.empty) {
			return "";
		} else {
			if (this.equalityOp == EqualityOp.NONE) {
				if (this.same) { 
					if (this.isStringComparator) buffer.append("'"); 
					buffer.append(this.first);
					if (this.isStringComparator) buffer.append("'"); 
				} else {
					if (this.isStringComparator) buffer.append("'"); 
					buffer.append(this.first);
					if (this.isStringComparator) buffer.append("'"); 
					buffer.append(RANGE_SYMBOL);
					if (this.isStringComparator) buffer.append("'"); 
					buffer.append(this.last);
					if (this.isStringComparator) buffer.append("'"); 
				}
			} else {
				// Single-number form prints as, for example, "n " + op + " 0" for POSITIVE.
				buffer.append("n ");
				buffer.append(this.equalityOp);
				buffer.append(" ");
				buffer.append(this.first);
			} 
		}
			
		return buffer.toString();
	}

	private boolean same;
	private EqualityOp equalityOp;
	private boolean empty;
	private Object first, last;
	private Comparator comparator;
	private boolean isStringComparator;
	private static final String RANGE_SYMBOL = "...";


	//Computed lazily by hashCode().
	private int hashCode;
	private boolean hashCodeSet;

	/** For sorting and such. */
	public int hashCode() {
		if (this.hashCodeSet)
			return this.hashCode;

		// The hash is computed once; setConstant() then freezes the object so later changes cannot
		// make the cached hash stale.
		this.hashCode = getLegalValues().hashCode();
		this.hashCodeSet = true;
		setConstant();
		return this.hashCode;
	}

	/** Compares the output of the <code>getLegalValues()</code> methods 
	* of these two objects.
	*/
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof RangeConstraint) {
			RangeConstraint other = (RangeConstraint)o;
			if (getLegalValues().compareTo(other.getLegalValues()) == 0)
				equal = true;
		} else if (o instanceof ConstraintGroup) {
			//Just for Constraint.equals()
			ConstraintGroup og = (ConstraintGroup)o;
			// A group holding exactly one constraint is compared by that one member.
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

	public boolean forStructured() { return false; }
	public boolean forScalar() { return true; }
	boolean isType() { return false; }
	boolean isSatisfied() { return true; }

	/** This constraint can be applied to any number of scalar parameters. */
	public boolean canBeAppliedToMultipleParams() { return true; }

	boolean isStateful() { return false; }
	boolean isIndependent() { return true; }

}
