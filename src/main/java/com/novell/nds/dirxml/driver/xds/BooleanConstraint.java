package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.xds.util.Java;

/**
 * Built-in boolean type.
 * <p>
 * Values are considered true if they match one of the literals
 * <code>y, yes, t, true, on</code> or the range constraint 1..1,
 * and false if they match one of the literals
 * <code>n, no, f, false, off</code> or lie outside the range 1..1.
 * </p>
 * <p>
 * For Java 1.4.x and above, values starting with <code>t</code> or
 * <code>y</code> (true) and <code>f</code> or <code>n</code> (false)
 * are additionally matched in a case insensitive manner.
 * </p>
 * <p>
 * Null values and values of type <code>java.lang.Boolean</code>
 * are accepted as-is.
 * </p>
 * @see Constraint
 */
final class BooleanConstraint extends Constraint {
    public static final BooleanConstraint BOOLEAN;

    private static final ConstraintGroup TRUE;
    private static final ConstraintGroup FALSE;

    static {
        // Checked once, so the regular expression members exist only when the running JRE is 1.4
        // or later.
        final boolean java14 = Java.isJRE(1, 4);

        ConstraintGroup group = new ConstraintGroup();
        EnumConstraint constraint = new EnumConstraint();
        constraint.addLiterals(new String[] {
                "y", "yes", "t", "true", "on"
        });
        group.add(constraint);

        // The range 1..1 lets the value one count as true.
        RangeConstraint range = new RangeConstraint(1L, 1L);
        group.add(range); 

        // Case insensitive prefix matching is only available on Java 1.4+.
        if(java14) {
            // These prefix patterns are case insensitive, so "TRUE" or "Yes" is accepted even
            // though the literals are lower case.
            group.add(Lib_1_4.newCaseInsensitiveRegExConstraint("t.*"));
            group.add(Lib_1_4.newCaseInsensitiveRegExConstraint("y.*"));
        }
        // Freezing the group makes later setNOT or setOperator calls throw IllegalStateException.
        group.setConstant();
        TRUE = group;

        group = new ConstraintGroup();
        constraint = new EnumConstraint();
        constraint.addLiterals(new String[] {
                "n", "no", "f", "false", "off"
        });
        group.add(constraint);

        range = new RangeConstraint(1L, 1L);
        // Negated, so any number outside 1..1, such as zero or two, counts as false.
        range.setNOT();
        group.add(range); 

        if(java14) {
            group.add(Lib_1_4.newCaseInsensitiveRegExConstraint("f.*"));
            group.add(Lib_1_4.newCaseInsensitiveRegExConstraint("n.*"));
        }
        group.setConstant();
        FALSE = group;

        BooleanConstraint constraint1 = new BooleanConstraint();
        constraint1.setConstant();
        BOOLEAN = constraint1;
    }

    BooleanConstraint() {
        setOperator(LogicalOp.AND);
    }

    /**
     * The TRUE group is an OR group, so the first matching member decides.
     */
    boolean isTrue(Parameter param, 
                   Object someValue, 
                   Object[] typedValue
                  ) {
        return TRUE.isValidValue(param, someValue, typedValue);
    }

    boolean isFalse(Parameter param, 
                    Object someValue, 
                    Object[] typedValue
                   ) {
        return FALSE.isValidValue(param, someValue, typedValue);
    }

    boolean isValidValue(Parameter param, 
                         Object someValue, 
                         Object[] typedValue
                        ) {
        // Null and Boolean values pass without touching typedValue, so typedValue[0] keeps
        // whatever the caller put there.
        boolean someResult = true;

        if((someValue == null) || (someValue instanceof Boolean)) {
            // accepted as-is
        }
        else {
            // True is tried first, so a value that both groups would accept becomes TRUE.
            if(isTrue(param, someValue, typedValue)) {
                typedValue[0] = Boolean.TRUE;
            }
            else if(isFalse(param, someValue, typedValue)) {
                typedValue[0] = Boolean.FALSE;
            }
            else {
                someResult = false;
            }
        }
        return someResult;
    }

    /**
     * Lists the true values, then the false values, separated by a comma.
     */
    String getLegalValues() {
        StringBuffer buffer = new StringBuffer(64);

        buffer.append(TRUE.getLegalValues());
        buffer.append(", ");
        buffer.append(FALSE.getLegalValues());

        return buffer.toString();
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        return(getClass() == o.getClass());
    }

    // Stateless, so the shared instance is returned as-is.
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
        return true;
    } 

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
        return true;
    }
}
