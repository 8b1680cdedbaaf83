/*
 * Allows a parameter to take any number of values: it accepts every value and reports itself as a
 * cardinality constraint. The shared MULTI_VALUE instance is made constant when the class loads.
 * All instances hash alike and compare equal to each other and to a group holding only one of
 * them.
 */
package com.novell.nds.dirxml.driver.xds;

public final class MultiValueConstraint extends Constraint	{

	public static final MultiValueConstraint MULTI_VALUE = new MultiValueConstraint();
	static	{MULTI_VALUE.setConstant();}


	public MultiValueConstraint()
	{
		this.setOperator(LogicalOp.AND);
		this.addConstraint(this);
	}


	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue)	{return true;}


	boolean isType()				{return false;}
	public boolean forStructured()			{return true;}
	public boolean forScalar()				{return true;}
	boolean isCardinality()					{return true;}
	boolean isSatisfied()					{return true;}
	public boolean canBeAppliedToMultipleParams()	{return true;}

	String getLegalValues()		{return "value* (zero or more times)";}

	boolean isStateful()		{return false;}
	boolean isIndependent()		{return true;}


	/**
	 * A fixed hash matches equals, which treats every instance as equal.
	 */
	public int hashCode()
	{
		// There must be only one!
		return this.HASH_MULTI_VALUE;
	}


	public boolean equals(Object o)
	{
		boolean equal = false;

		if (o instanceof MultiValueConstraint)	{
			equal = true;
		}

		// Special case:  a ConstraintGroup holding a single constraint is
		// compared as that constraint.
		else if (o instanceof ConstraintGroup)	{
			ConstraintGroup og = (ConstraintGroup) o;
			equal = og.constraints.size() == 1;

			if (equal)	equal = this.equals(og.constraints.get(0));
		}

		return equal;
	}


	Object cloneAsNeeded(boolean sameParameter)	{return this;}

} // end of class
