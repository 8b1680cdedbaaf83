package com.novell.nds.dirxml.driver.xds;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Instances of this class specify that the value of the parameter to which
 * this constraint is assigned must be one of the values added to it.
 * <P>
 * This type of constraint is stateless and constant.
 * <P>
 * Related Schema Rule Element: enum
 */
public final class TypedEnumConstraint extends Constraint {
    /**
     * Sorted by the comparator, so values it considers equal are stored once and iteration follows
     * comparator order, not insertion order.
     */
    private Set values;
    private Comparator comparator;
    /**
     * Computed once by hashCode() and valid only when hashCodeSet is true.
     */
    private int hashCode;
    private boolean hashCodeSet;
    private boolean caseInsensitive;

    /**
     * Constructor.  The passed type specifies the type of all parameters and
     * values added to this enumeration.  If non-null, the passed comparator
     * is used to compare the parameter values with the values in the
     * enumeration.  If this comparator is null, the
     * {@link Maps#GetComparator(DataType)} method is used to obtain an instance
     * of the comparator.
     *
     * @param    someType        The type of parameter values allowed in this
     *                           enumeration.  Must be non-struct and non-any
     *                           and not null.
     * @param    someComparator  The comparator that is used to compare the
     *                           enumeration values with parameter values.
     */
    public TypedEnumConstraint(DataType someType, Comparator someComparator) {
        Lib.CheckParam(someType, "someType");

        /*
         * Note that we do not check the passed type in here, as
         * setType() does that for us.
         */
        setType(someType);
        // Order matters: setComparator() reads getType(), and both setCaseInsensitive() and
        // setValues() read the comparator chosen here.
        setComparator(someComparator);
        setCaseInsensitive();
        setValues();

        //Store this within the parent structure.
        this.addConstraint(this);
    }

    /**
     * Any override of the same-named method defined in {@link Constraint}.
     *
     * @throws    IllegalArgumentException  If the passed type is "struct" or
     *                                      "any".
     *
     * @see     Constraint#setType(DataType)
     */
    protected void setType(DataType someType) {
        if (someType == DataType.STRUCT)
            throw new IllegalArgumentException("Type struct is not supported.");
        if (someType == DataType.ANY)
            throw new IllegalArgumentException("Type any is not supported.");
        super.setType(someType);
    }

    /**
     * Sets NOT, i.e. inverts the result of the enumeration: values contained
     * in it become invalid and all other values valid.
     */
    public void setNOT() {
        // Guarded by checkConstant(); hashCode() calls setConstant(), so a later change would
        // alter an already cached hash.
        checkConstant();
        not = true;
        return;
    }

    private void setValues() {
        values = new TreeSet(comparator);
    }

    void setComparator(Comparator someComparator) {
        if (someComparator == null)
            someComparator = Maps.GetComparator(getType());
        // A null comparator is replaced by the type's default before this check, so the default is
        // checked too.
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
     * The probe compares "c" with "C"; a result of 0 means the comparator ignores case.
     */
    private void setCaseInsensitive() {
        /*
         * If the type is a string, we compare two distinct strings with each
         * other.  If they are equal by the set comparator, we use uppercase
         * in hashCode(), if they aren't we don't use uppercase.  This is
         * required so that values the comparator considers equal also get
         * the same hash code.
         * 
         * For types other than string we always return true.
         */
        if (DataType.IsStringType(getType()))
            caseInsensitive = comparator.compare("c", "C") == 0;
        else
            caseInsensitive = true;
    }

    /**
     * Adds an accepted value to this constraint.  The passed value must be a
     * type supported by xdsContext, that is, it must have a supported class.
     * Furthermore the passed value must be compatible with the type of this
     * constraint.  Null is silently ignored.
     * 
     * @throws    IllegalArgumentException  If the passed value is not of a
     *                                      supported class.
     * @throws    IllegalArgumentException  If the passed value is not
     *                                      compatible with the type specified
     *                                      in this constraint.
     */
    public void add(Object value) {
        checkConstant();
        if (value == null)
            return;

        // A null result means the value's Java class maps to no supported type.
        DataType t = Maps.GetType(value.getClass());
        if (t == null)
            throw new IllegalArgumentException(new StringBuffer()
                         .append("Values of type '")
                         .append(value.getClass().getName())
                         .append("' are not supported.")
                         .toString());

        if (!getType().isCompatibleImpl(t))
            throw new IllegalArgumentException(new StringBuffer()
                         .append("Value type mismatch.  Values of type '")
                         .append(t)
                         .append("' cannot be added to constraints of type ")
                         .append(getType())
                         .append("'.")
                         .toString());

        // TreeSet.add() ignores a value the comparator finds equal to one already stored, so
        // duplicates are dropped silently.
        values.add(value);
        return;
    }

    /**
     * Adds the passed values to this constraint.  The values must be supported
     * datatypes.  Null or empty collections are ignored silently.
     * 
     * @throws    IllegalArgumentException  If the passed collection contains
     *                                      a value that violates the rules
     *                                      for adding values one at a time.
     */
    public void add(Collection values) {
        checkConstant();
        if ((values == null) || values.isEmpty())
            return;
        // Values go through add() one at a time, so a bad element throws after the earlier ones
        // have already been added.
        for (Iterator i = values.iterator(); i.hasNext(); add(i.next()));
        return;
    }

    /**
     * Returns "true" if the passed value is null or matches one of the
     * enumeration values; the result is inverted if NOT is set.
     */
    boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
        // Null always passes, even with NOT set.
        return (someValue == null) ? true : isValid(someValue, not);
    }

    /**
     * returnVal starts as the NOT flag and membership flips it: with NOT unset a member gives true
     * and a non-member false; with NOT set both are reversed.
     */
    private boolean isValid(Object someValue, boolean returnVal) {
        if (values.contains(someValue))
            returnVal = !returnVal;
        return returnVal;
    }

    String getLegalValues() {
        // Sixteen characters per value is only an initial capacity; the buffer grows as needed.
        StringBuffer buffer = new StringBuffer(values.size() * 16);
        boolean first = true;

        for (Iterator i = values.iterator(); i.hasNext();) {
            Object value = i.next();
            if (first)
                first = false;
            else
                buffer.append(", ");
            // String-typed values are quoted, e.g. three values give "'a', 'b', 'c'".
            if (DataType.IsStringType(this.getType()))
                buffer.append("'");
            buffer.append(value);
            if (DataType.IsStringType(this.getType()))
                buffer.append("'");
        }

        return buffer.toString();
    }

    /**
     * Returns an integer derived from this enum's values.  The hash code is
     * computed once; afterwards this constraint is made constant so that
     * the hash code cannot change.  If the comparator ignores case, the
     * values are uppercased before hashing.
     */
    public int hashCode() {
        if (hashCodeSet)
            return hashCode;

        String hashString = getLegalValues();
        // Uppercasing gives value lists that differ only in case the same hash when the comparator
        // ignores case, keeping hashCode() consistent with equals().
        if (caseInsensitive)
            hashString = hashString.toUpperCase();

        // Freezing the constraint keeps add() and setNOT() from changing the values the cached
        // hash was computed from.
        setConstant();
        hashCodeSet = true;
        hashCode = hashString.hashCode();
        return hashCode;
    }

    /**
     * This method tests whether the passed object is an enumeration.  If it is
     * it tests whether this comparator is the same as that of the passed
     * enumeration and it compares the enumeration values of both enumerations.
     * If all tests return equals then the equals method returns true.  If the
     * passed object is a constraint group with a single member the test is
     * made to test whether this enumeration equals the sole member of the
     * group.
     */
    public boolean equals(Object o) {
        boolean equal = false;

        if (o instanceof TypedEnumConstraint) {
            TypedEnumConstraint oc = (TypedEnumConstraint) o;
            // The joined value lists are compared with this enum's own comparator, so with a
            // case-insensitive comparator "'a', 'b'" equals "'A', 'B'".
            equal = not == oc.not && comparator.equals(oc.comparator) &&
            /*
             * The values are kept sorted, hence comparing the string lists
             * of all values of both enumerations compares the values
             * regardless of the order in which they were added.
             */
            comparator.compare(getLegalValues(), oc.getLegalValues()) == 0;
        } else if (o instanceof ConstraintGroup) {
            ConstraintGroup og = (ConstraintGroup) o;
            // A group holding exactly one member is equal to this enum when that member is.
            equal = og.constraints.size() == 1;
            if (equal)
                equal = this.equals(og.constraints.get(0));
        }
        
        return equal;
    }

    /**
     * Stateless and constant, so the same instance serves every parameter.
     */
    Object cloneAsNeeded(boolean sameParameter) {
        return this;
    }

    /**
     * Always returns "false", enumerations are not used with structured
     * parameters.
     */
    public boolean forStructured() {
        return false;
    }

    /**
     * Always returns "true" since enumerations are suitable for scalar parameters.
     */
    public boolean forScalar() {
        return true;
    }

    boolean isType() {
        return false;
    }

    /**
     * Always returns "true".  The described enumeration is constant and stateless,
     * thus it can be applied to as many parameters as desired.
     */
    public boolean canBeAppliedToMultipleParams() { 
        return true;
    }

    boolean isStateful() {
        return false;
    }

    boolean isIndependent() {
        return true;
    }
    
    boolean isSatisfied() {
        /*
         * All values specified in this enum are inside the enum, hence the
         * enum itself cannot be inconsistent.
         */
        return true;
    }
}
