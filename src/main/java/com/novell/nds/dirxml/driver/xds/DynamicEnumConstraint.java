/*
 * Constraint whose permissible values are the current values of one or more other scalar
 * parameters. The constructor records those parameters, checks they are all scalar and type
 * compatible, and sets the constraint's type from them. It applies to a single registered
 * parameter, and isSatisfied checks every value of that parameter against the values the source
 * parameters hold at that time, inverting the result when NOT is set. Equality and hashing depend
 * only on the set of source parameters.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Dynamic enumerative constraint.
 * <br>
 * Dynamic enumerations always operate against scalar parameters.  A given parameter
 * may not be contained in its own DynamicEnumConstraint.  Whenever a DynamicEnumConstraint
 * is created, one or a series of parameters containing the permissible values are specified.
 *
 */

public final class DynamicEnumConstraint extends Constraint {

	/**
	 * Source parameters whose values form the legal set; a HashSet, so duplicates collapse and
	 * iteration order is unspecified.
	 */
	Set enumParams = new HashSet();

/**
 *
 * Creates a dynamic enumerative constraint.
 * <br>
 * The permissible values are taken from the given parameters.
 *
 */

    public DynamicEnumConstraint(Collection params) {
		Lib.CheckParam(params, "params");
		setEnumParams(params);
		addConstraint(this);
    }

	public void setNOT() {
		checkConstant();
		not = true;
	}

	/**
	 * Null entries are skipped; if every entry is null, the type stays ANY.
	 */
	private void setEnumParams(Collection c) {
		if (c.isEmpty()) {
			throw new IllegalArgumentException("At least one parameter must be specified.");
		}

		DataType current = DataType.ANY;
		for (Iterator i = c.iterator(); i.hasNext();) {
			Parameter p = (Parameter)i.next();
			if (p != null) {
				if (p.isStructured()) {
					throw new IllegalArgumentException("Only scalar parameters can be specified.");
				}

				// The first non-null parameter fixes the type and each later one is checked
				// against that first type, not against its predecessor.
				if (current == DataType.ANY) {
					current = p.getDataType();
				}
				else {
					DataType next = p.getDataType();
					if (!current.isCompatibleImpl(next)) {
						throw new IllegalArgumentException("Data type mismatch.  Parameters providing values for an enumerative constraints must be type compatible.  Parameter " + p.getParamInfo() + " of type '" + next + "' violates this principle.");
					}
				}

				enumParams.add(p);
			}
		}

		setType(current);
	}

	void register(Parameter param) {
		if (registeredParams.contains(param)) {
			throw new IllegalArgumentException("This constraint cannot be applied to a parameter it also contains.");
		}
		super.register(param);
	}

	/**
	 * Accepts any individual value; the real check happens in isSatisfied against the source
	 * parameters' current values.
	 */
	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
		return true;
	}

	Collection getParameters() {
		return enumParams;
	}

	String getLegalValues() {
		boolean first = true;
		StringBuffer buffer = new StringBuffer();
		for (Iterator i = enumParams.iterator(); i.hasNext();) {
			Parameter p = (Parameter)i.next();
			// Lists every value of every source parameter, quoting values of string types; e.g.
			// values a, b and c give "'a', 'b', 'c'", in HashSet order.
			for (Iterator o = p.toList().iterator(); o.hasNext();) {
				if (first) {
					first = false;
				}
				else {
					buffer.append(", ");
				}

				boolean string = DataType.IsStringType(p.getType());
				if (string) buffer.append("'");
				buffer.append(o.next());
				if (string) buffer.append("'");
			}
		}

		return buffer.toString();
	}

	boolean contains(Parameter p) {
		return enumParams.contains(p);
	}

	public int hashCode() {
		// Freezes the constraint before hashing; setNOT runs checkConstant first, so NOT must be
		// set before the constraint is hashed.
		setConstant();

		int hashCode = 0;
		// Summing member hashes makes the result independent of set order, matching equals, which
		// compares membership.
		for (Iterator i = enumParams.iterator(); i.hasNext();) {
			Parameter p = (Parameter)i.next();
			hashCode += p.hashCode();
		}

		return hashCode;
	}

	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof DynamicEnumConstraint) {
			DynamicEnumConstraint oc = (DynamicEnumConstraint)o;
			// Equal sizes plus every own parameter present in the other means the two sets are
			// identical.
			equal = (enumParams.size() == oc.enumParams.size());
			if (equal) {
				for (Iterator i = enumParams.iterator(); i.hasNext();) {
					Parameter p = (Parameter)i.next();
					if (!oc.contains(p)) {
						equal = false;
						break;
					}
				}
			}
		}
		else if (o instanceof ConstraintGroup) {
			ConstraintGroup og = (ConstraintGroup)o;
			// A group holding exactly one constraint is compared as that constraint; larger groups
			// are never equal.
			equal = (og.constraints.size() == 1);
			if (equal) {
				equal = equals(og.constraints.get(0));
			}
		}

		return equal;
	}

	Object cloneAsNeeded(boolean sameParameter) {
		return this;
	}

	public boolean forStructured() {
		return false;
	}

	public boolean forScalar() {
		return true;
	}

	boolean isType() {
		return false;
	}

	public boolean canBeAppliedToMultipleParams() {
		return false;
	}

	boolean isStateful() {
		return true;
	}

	boolean isIndependent() {
		return false;
	}

	boolean isSatisfied() {
		boolean satisfied = true;
		// Requires at least one registered parameter; only the first is checked, matching
		// canBeAppliedToMultipleParams returning false.
		Parameter check = (Parameter)registeredParams.iterator().next();
		// Example: sources hold a and b; checked values [a, c] fail on c, giving false, or true
		// when NOT is set. A parameter with no values is satisfied.
		for (Iterator o = check.toList().iterator(); o.hasNext() && satisfied;) {
			Object v = o.next();
			boolean found = false;
			for (Iterator i = enumParams.iterator(); i.hasNext();) {
				Parameter p = (Parameter)i.next();
				if (p.hasValue(v)) {
					found = true;
					break;
				}
			}

			if (!found) {
				satisfied = false;
				break;
			}
		}

		return not ? !satisfied : satisfied;
	}
}
