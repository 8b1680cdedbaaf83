/*
 * Rejects a value that the comparator finds equal to one already seen across the parameters this
 * constraint applies to. Each checked value is added to a TreeSet ordered by that comparator, so
 * the set is shared state that grows with every validation. getLegalValues lists the values seen
 * so far. The comparator defaults to one looked up for the data type, and equals and hashCode
 * depend only on the type and the comparator.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class MultiUniqueConstraint extends Constraint	{

	//
	// Fields.
	//
	private Comparator comparator;
	private Set values;


	public MultiUniqueConstraint(DataType someType, Comparator someComparator)
	{
		Lib.CheckParam(someType, "someType");

		// The type must be set first, because setComparator looks up and checks the comparator by
		// type, and setValues needs the comparator to build the set.
		this.setType(someType);
		this.setComparator(someComparator);
		this.setValues();
		this.setNOT();
		this.setOperator(LogicalOp.AND);
		this.addConstraint(this);
	}


	public MultiUniqueConstraint(DataType someType)
	{
		this.setType(someType);
		this.setComparator(null);
		this.setValues();
		this.setNOT();
		this.setOperator(LogicalOp.AND);
		this.addConstraint(this);
	}


	protected void setType(DataType someType)
	{
		// Struct and any types throw IllegalArgumentException before the type is stored.
		if (someType == DataType.STRUCT)	throw new IllegalArgumentException("Type 'struct' is not supported.");
		if (someType == DataType.ANY)		throw new IllegalArgumentException("Type 'any' is not supported.");
		super.setType(someType);
	}


	private void setValues()
	{
		// The TreeSet decides duplicates with the comparator, not equals; a case-insensitive
		// comparator would treat "A" and "a" as the same value.
		this.values = new TreeSet(this.comparator);
	}


	private void setComparator(Comparator someComparator)
	{
		if (someComparator == null)
			someComparator = Maps.GetComparator(this.getType());

		if (!Comparators.TestArgs(someComparator, this.getType()))
			throw new IllegalArgumentException("Passed comparator does not accept arguments of type '" + this.getType().getJavaClass().getName() + "'.");

		this.comparator = someComparator;
	}


	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue)
	{
		// add returns false when an equal value is already present, so the second of two equal
		// values fails, while null passes and is not recorded. For example, "x", "y", "x" give
		// true, true, false.
		if (someValue == null || this.values.add(someValue)) return true;

		//we must have encountered a non-unique value
		return false;
	}


	boolean isType()			{return false;}
	public boolean forStructured()		{return false;}
	public boolean forScalar()			{return true;}

	public boolean canBeAppliedToMultipleParams(){
		return true;
	}

	boolean isStateful()				{return true;}
	boolean isIndependent()				{return true;}
	boolean isSatisfied()				{return true;}

	String getLegalValues()
	{
		StringBuffer buffer = new StringBuffer(this.values.size() * 16);
		boolean first = true;
		Object value;

		for (Iterator i=this.values.iterator(); i.hasNext();)	{
			value = i.next();

			if (first)	{
				first = false;
			} else {
				buffer.append(", ");
			}

			// String types are quoted, giving "'x', 'y'"; other types appear bare, giving "1, 2".
			if (DataType.IsStringType(this.getType()))	buffer.append("'");
			buffer.append(value);
			if (DataType.IsStringType(this.getType()))	buffer.append("'");
		}

		return buffer.toString();
	}


	public int hashCode()
	{
		// Hashing only the comparator keeps equal constraints, which share type and comparator, on
		// equal hashes.
		return this.comparator.hashCode();
	}


	Comparator getComparator()	{return this.comparator;}

	public boolean equals(Object o)
	{
		boolean equal = false;

		if (o instanceof MultiUniqueConstraint)	{
			MultiUniqueConstraint oc = (MultiUniqueConstraint) o;
			equal = this.getType() == oc.getType() &&
				this.comparator.equals(oc.comparator);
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


	Object cloneAsNeeded(boolean sameParameter)	{throw new IllegalStateException("MultiUniqueConstraints constraints cannot be cloned.");}

}
