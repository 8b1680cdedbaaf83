/*
 * Checks scalar values against a set of allowed strings. The set is kept sorted by the current
 * comparator, so adding and matching both use binary search. Literals are added while the
 * constraint can still change; hashCode calls setConstant, which the mutators guard against
 * through checkConstant. setNOT turns a match into a failure. getLegalValues renders the sorted
 * set as text, and hashCode and equals both build on that text, so constraints with the same
 * literals, NOT flag and comparator compare equal.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class EnumConstraint extends Constraint	{

	// Case-sensitive comparator used for matching values.
	public static final Comparator CASE_SENSITIVE = Comparators.STRING_SENSITIVE;

	// Case-insensitive comparator used for matching values.
	public static final Comparator CASE_INSENSITIVE = Comparators.STRING_INSENSITIVE;

	// Default comparator used for comparing values.
	private static final Comparator DEFAULT_COMP = CASE_INSENSITIVE;

	//
	// Fields.
	//
	private List values;			// List (String)
	private Comparator comparator;
	/**
	 * True when the comparator treats "c" and "C" as equal; hashCode then upper-cases its text, so
	 * constraints whose literals differ only in case hash alike.
	 */
	private boolean caseInsensitive;

	// Fields used for hash code.
	private int hashCode;
	/**
	 * Once set, hashCode returns the cached value instead of rebuilding the text.
	 */
	private boolean hashCodeSet;

	//
	// Constructors.
	//

	public EnumConstraint()
	{
		setValues();
		setComparator(DEFAULT_COMP);
		this.addConstraint(this);

	} // EnumConstraint()


	public EnumConstraint(Comparator someComparator)
	{
		Lib.CheckParam(someComparator, "someComparator");

		setValues();
		setComparator(someComparator);
		this.addConstraint(this);
	}


	public void setNOT()
	{
		this.checkConstant();
		this.not = true;
	}


	private void setCaseInsensitive()
	{
		this.caseInsensitive = this.comparator.compare("c", "C") == 0;
	}


	private void setValues()
	{
		this.values = new LinkedList();
	}


	public void setComparator(Comparator someComparator)
	{
		this.checkConstant();
		Lib.CheckParam(someComparator, "someComparator");
		Comparators.TestArgs(someComparator, DataType.STRING);
		this.comparator = someComparator;
		// Re-sorting keeps the list ordered for the new comparator, which the binary searches in
		// addValue and isValid need.
		Collections.sort(this.values, this.comparator);
		this.setCaseInsensitive();
	}


	public void addLiteral(String value)
	{
		this.checkConstant();
		this.addValue(value);
	}


	private void addValue(String value)
	{
		// Only values that Lib.IsValue accepts are added; the others are skipped without error.
		if (Lib.IsValue(value))	{
			// A negative result encodes the insertion point as -(point)-1, so -3 means insert at
			// index 2. A non-negative result means the comparator already holds an equal value, so
			// the duplicate is dropped; under CASE_INSENSITIVE that includes case variants.
			int index = Collections.binarySearch(this.values, value, this.comparator);

			if (index < 0)	{
				index = -index -1;
				this.values.add(index, value);
			}
		}
	}


	public void addLiterals(String[] someValues)
	{
		this.checkConstant();

		if (someValues == null || someValues.length == 0){
			return;
		}

		for (int i=0; i < someValues.length; i++)	{
			this.addValue(someValues[i]);
		}
	}


	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue)
	{
		// A missing value passes whatever the NOT flag is.
		if (someValue == null){
			return true;
		}

		return this.isValid(someValue.toString(), this.not);
	}


	private boolean isValid(String value, boolean returnVal)
	{
		// returnVal starts as the NOT flag and is flipped on a match. Without NOT, a match gives
		// true and a miss gives false; with NOT, a match gives false and a miss gives true.
		if (Collections.binarySearch(this.values, value, this.comparator) > -1)	{
			returnVal = !returnVal;
		}

		return returnVal;
	}


	boolean isType()		{return false;}
	public boolean forStructured()	{return false;}
	public boolean forScalar()	{return true;}

	public boolean canBeAppliedToMultipleParams(){
		return true;
	}

	boolean isStateful()		{return false;}
	boolean isIndependent()		{return true;}
	boolean isSatisfied()		{return true;}

	List getLiterals()	{return this.values;}


	String getLegalValues()
	{
		StringBuffer buffer = new StringBuffer(this.values.size() * 16);
		boolean first = true;
		String value;

		for (ListIterator i=this.values.listIterator(); i.hasNext();)	{
			value = (String) i.next();

			if (first)	{
				first = false;
			} else {
				buffer.append(" or ");
			}

			// For example, literals "a" and "b" give "'a' or 'b'", and an empty set gives an empty
			// string.
			buffer.append("'" + value + "'");
		}

		return buffer.toString();
	}


	public int hashCode()
	{
		if (this.hashCodeSet)	{
			return this.hashCode;
		}

		String hashString = this.getLegalValues();
		// Upper-casing makes the hash agree with equals for a case-insensitive comparator, which
		// ignores case when comparing the two literal strings.
		if (this.caseInsensitive)	hashString = hashString.toUpperCase();
		this.setConstant();
		this.hashCodeSet = true;
		this.hashCode = hashString.hashCode();
		return this.hashCode;

	} // hashCode()


	public boolean equals(Object o)
	{
		boolean equal = false;

		if (o instanceof EnumConstraint)	{
			EnumConstraint oc = (EnumConstraint) o;
			// The two legal-value strings are compared with this constraint's comparator, so a
			// case-insensitive comparator also ignores case differences between the two literal
			// sets.
			equal = this.not == oc.not && this.comparator.equals(oc.comparator) &&
				this.comparator.compare(this.getLegalValues(), oc.getLegalValues()) == 0;
		}

		// Special case:  a ConstraintGroup holding a single constraint is
		// compared as that constraint.
		else if (o instanceof ConstraintGroup)	{
			ConstraintGroup og = (ConstraintGroup) o;
			equal = og.constraints.size() == 1;

			if (equal)	equal = this.equals(og.constraints.get(0));
		}

		return equal;

	} // equals()


	Object cloneAsNeeded(boolean sameParameter)	{return this;}

} //  end of class
