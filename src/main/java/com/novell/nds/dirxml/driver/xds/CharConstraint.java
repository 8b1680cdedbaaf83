package com.novell.nds.dirxml.driver.xds;

/**
 * Built-in character type.
 * <p>
 * Instances of this class accept character values as strings 
 * and as characters. Parameters bound to this constraint 
 * SHOULD BE of type <code>class java.lang.Character</code>. 
 * If passed as strings, however, the strings must have
 * a length of one character.
 * </p>
 * @see Constraint
 */
final class CharConstraint extends Constraint {

    CharConstraint() {
        setOperator(LogicalOp.AND);
    }

    boolean isValidValue(Parameter param, 
                         Object someValue, 
                         Object[] typedValue
                        ) {
        boolean someResult = true;
        String someString;

        if(someValue == null 
           || someValue.getClass() == Character.class
          ) {
            // success
        }
        else {
            someString = someValue.toString();

            if(someString != null && (someString.length() == 1)) {
                typedValue[0] = new Character(someString.charAt(0));
            }
            else {
                someResult = false;
                typedValue[0] = null;
            }
        }
        return someResult;
    }

    String getLegalValues() {
        return "\u0000...\uFFFF";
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

    // Stateless, so the instance is returned as-is.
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
