package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Instances of this class specify that each value of the parameter to
 * which this constraint is assigned must be different.  The same value may
 * not be used again.
 * <P>
 * This type of constraint is stateful, since it remembers the values used.
 */
public final class UniqueConstraint extends Constraint {
    /**
     * Values accepted so far; each successful validation adds one, so the set only grows.
     */
    private Set values;
    private Comparator comparator;

    /**
     * Constructor.  The passed type is used as the type of the parameter to
     * which this constraint is assigned.  All values that may be applied to
     * it, must hence be of the same type.  If non-null, the passed comparator
     * is used to compare the parameter values.  Two values are identical if
     * the comparison operator returns zero.  If this argument is null the
     * {@link Maps#GetComparator(DataType)} method is used to obtain an
     * instance of the comparator.
     *
     * @param    someType        The type of parameter values allowed.
     *                           Must be non-struct and non-any and not null.
     * @param    someComparator  The comparator that is used to compare the
     *                           parameter values.
     */
    public UniqueConstraint(DataType someType, Comparator someComparator) {
        Lib.CheckParam(someType, "someType");

        /*
         * Note that we do not check the passed type in here, as
         * setType() does that for us.
         */
        setType(someType);
        // setComparator() reads getType(), and setValues() needs the comparator, so setType() must
        // run first.
        setComparator(someComparator);
        setValues();

        // A NOT is set internally; it means "any value other than the used ones".
        setNOT();
        setOperator(LogicalOp.AND);

        //Store this within the parent structure.
        this.addConstraint(this);
    }

    /**
     * Constructor.  Equivalent to the two-argument constructor with a null
     * comparator, i.e. the default comparator of the passed type is used.
     */
    public UniqueConstraint(DataType someType) {
        // Runs the same steps as the two-argument constructor with a null comparator.
        Lib.CheckParam(someType, "someType");

        /*
         * Note that we do not check the passed type in here, as
         * setType() does that for us.
         */
        setType(someType);
        setComparator(null);
        setValues();

        // A NOT is set internally; it means "any value other than the used ones".
        setNOT();
        setOperator(LogicalOp.AND);

        //Store this within the parent structure.
        this.addConstraint(this);
    }

    /**
     * Any override of the same-named method defined in {@link Constraint}.
     *
     * @throws    IllegalArgumentException  If the passed type is "struct" or
     *                                      "any".
     * @see     Constraint#setType(DataType)
     */
    protected void setType(DataType someType) {
        if (someType == DataType.STRUCT)
            throw new IllegalArgumentException("Type struct is not supported.");
        if (someType == DataType.ANY)
            throw new IllegalArgumentException("Type any is not supported.");
        super.setType(someType);
    }

    private void setValues() {
        values = new TreeSet(comparator);
    }

    /**
     * A null comparator is replaced by the type's default before it is checked against the type.
     */
    private void setComparator(Comparator someComparator) {
        if (someComparator == null)
            someComparator = Maps.GetComparator(getType());
        if (!Comparators.TestArgs(someComparator, getType()))
            throw new IllegalArgumentException(new StringBuffer()
                         .append("Passed comparator does not accept arguments of type '")
                         .append(getType().getJavaClass().getName())
                         .append("'.")
                         .toString());
        comparator = someComparator;
        return;
    }

    /**
     * Returns "true" if the passed value is not in the unique list and adds
     * it to that list.  If it is already in that list, "false" is returned.
     */
    boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
        // Validating records the value as a side effect: TreeSet.add() returns false if a value
        // equal by the comparator is already stored, so the same value passes once and fails every
        // later time. Null always passes and is never recorded.
        if ((someValue != null) && !values.add(someValue))
            return false;
        return true;
    }

    /**
     * Returns the values used so far, which are not legal anymore.  If no
     * values are used, an empty string is returned.
     */
    String getLegalValues() {
        // No values used yet gives "".
        if (values.isEmpty())
            return "";

        StringBuffer buffer = new StringBuffer(values.size() * 16);
        boolean first = true;

        for (Iterator i = values.iterator(); i.hasNext();) {
            Object value = i.next();
            if (first)
                first = false;
            else
                buffer.append(", ");
            if (DataType.IsStringType(this.getType()))
                buffer.append("'");
            buffer.append(value);
            if (DataType.IsStringType(this.getType()))
                buffer.append("'");
        }

        return buffer.toString();
    }

    /**
     * Built from the comparator only, since equals() compares type and comparator and the used
     * values keep changing.
     */
    public int hashCode() {
        return comparator.hashCode();
    }

    /**
     * Exposes the comparator actually in use, which may be the type's default.
     */
    Comparator getComparator() {
        return comparator;
    }

    /**
     * This method tests whether or not the passed object is a UniqueConstraint
     * and if so then returns true if the type and comparator are the same.
     * If the passed object is a {@link ConstraintGroup} with a single member
     * the test is made to test whether this UniqueConstraint equals the sole
     * member of the ConstraintGroup.
     */
    public boolean equals(Object o) {
        boolean equal = false;

        if (o instanceof UniqueConstraint) {
            UniqueConstraint oc = (UniqueConstraint) o;
            // Values already used are not compared, so two instances with different histories can
            // still be equal.
            equal = this.getType() == oc.getType() &&
                    comparator.equals(oc.comparator);
        } else if (o instanceof ConstraintGroup) {
            ConstraintGroup og = (ConstraintGroup) o;
            equal = og.constraints.size() == 1;
            if (equal)
                equal = this.equals(og.constraints.get(0));
        }
        
        return equal;
    }

    Object cloneAsNeeded(boolean sameParameter) {
        // A different parameter gets a fresh instance with an empty set of used values, so
        // parameters never share values.
        return sameParameter ? this : new UniqueConstraint(this.getType(), comparator);
    }

    /**
     * Always returns "false", this constraint is not used with structured
     * parameters.
     */
    public boolean forStructured() {
        return false;
    }

    /**
     * Always returns "true" since this constraint is suitable for scalar parameters.
     */
    public boolean forScalar() {
        return true;
    }

    boolean isType() {
        return false;
    }

    /**
     * Always returns false because this constraint is stateful, i.e. it
     * changes as soon as a new value is used.
     */
    public boolean canBeAppliedToMultipleParams() {
        return false;
    }

    boolean isStateful() {
        /*
         * This constraint is also stateful if it is not yet assigned to
         * a parameter, so that statefulness does not change as the
         * constraint is added to a parameter.
         */
        return true;
    }

    boolean isIndependent() {
        return true;
    }
    
    boolean isSatisfied() {
        return true;
    }
}
