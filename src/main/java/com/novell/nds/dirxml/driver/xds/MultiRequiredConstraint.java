/*
 * Checks that the parameters registered with it hold content, combining the per-parameter checks
 * with the group operator: OR needs one such parameter, AND needs every one. Individual values
 * always pass. The real check runs in isSatisfied, and every instance hashes and compares alike.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Iterator;

public class MultiRequiredConstraint extends Constraint	{

	private boolean applied;

	public MultiRequiredConstraint()
	{
		this.setRequired();		// Required.
		this.setNOT();			// Indicate negative constraint.

		this.addConstraint(this);
		this.applied = false;
	}


	public int hashCode()
	{
		return HASH_GLOBAL_REQUIRED;
	}


	public boolean equals(Object o)
	{
		boolean equal = false;

		if (o instanceof MultiRequiredConstraint)	{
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


	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue)	{return true;}


	boolean isType()			{return false;}
	public boolean forStructured()		{return true;}
	public boolean forScalar()			{return true;}

	public boolean canBeAppliedToMultipleParams(){
		return true;
	}

	boolean isStateful()				{return true;}
	boolean isIndependent()				{return false;}


	// Combines the content state of all registered parameters with the group
	// operator; evaluated only once.
	boolean isSatisfied()
	{
		// After the first evaluation, every later call returns true, whatever the first result
		// was.
		if (this.applied)	return true;

		boolean result;

		if (this.groupOp == LogicalOp.OR)
			result = false;
		else if (this.groupOp == LogicalOp.AND)
			result = true;
		else throw new RuntimeException("Broken IF-ELSE.");

		Parameter p;

		for(Iterator i=this.registeredParams.iterator(); i.hasNext(); )	{
			p = (Parameter) i.next();

			// Content is judged by kind: ANY-typed parameters by hasContent, structured ones by
			// isSet, and other scalars by hasValues. For example, with OR and two scalars of which
			// only the second has values, the result goes false, false, then true.
			if (p.getDataType() == DataType.ANY)	{
				if (this.groupOp == LogicalOp.OR)
					result |= p.hasContent();
				else if (this.groupOp == LogicalOp.AND)
					result &= p.hasContent();
				else throw new RuntimeException("Broken IF-ELSE.");
			} else if (p.isStructured())	{
				if (this.groupOp == LogicalOp.OR)
					result |= p.isSet();
				else if (this.groupOp == LogicalOp.AND)
					result &= p.isSet();
				else throw new RuntimeException("Broken IF-ELSE.");
			} else	{
				if (this.groupOp == LogicalOp.OR)
					result |= p.hasValues();
				else if (this.groupOp == LogicalOp.AND)
					result &= p.hasValues();
				else throw new RuntimeException("Broken IF-ELSE.");
			}

			// Under AND, one empty parameter decides the outcome, so the loop stops early; OR
			// checks every parameter.
			if (this.groupOp == LogicalOp.AND && !result)	break;
		}

		this.applied = true;
		return result;
	}


	public void setOperator(LogicalOp someOp)
	{
		this.checkConstant();

		// A null operator leaves the current one in place.
		if (someOp != null)	this.groupOp = someOp;
	}


	String getLegalValues()		{return "null, '' (empty string)";}

	Object cloneAsNeeded(boolean sameParameter)	{throw new IllegalStateException("MultiRequiredConstraints constraints cannot be cloned.");}
}
