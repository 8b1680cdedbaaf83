/*
 * Base type for parameter constraints. Subclasses decide validity in isValidValue, which may store
 * a converted value in typedValue[0], and describe their legal values for toString. State shared
 * with subclasses covers the data type list, the logical operator, the required and not flags,
 * child constraints, and the parameters a stateful constraint is registered with. After
 * setConstant, both setNOT and setRequired throw IllegalStateException, so configuration has to
 * happen before freezing; setConstant itself makes no check and may be called repeatedly.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class Constraint {
    protected static int HASH_REQUIRED          = 1;
    protected static int HASH_GLOBAL_REQUIRED   = 2;
    protected static int HASH_SINGLE_VALUE      = 3;
    protected static int HASH_MULTI_VALUE       = 4;
    
    protected static final String OPEN_SET           = "[";
    protected static final String CLOSE_SET          = "]";
    private static final boolean DEFAULT_CONSTANT    = false;
    private static final boolean DEFAULT_REQUIRED    = false;
    private static final boolean DEFAULT_CONTAINER   = false;
    private static final boolean DEFAULT_NOT         = false;
    private static final LogicalOp DEFAULT_OP        = LogicalOp.OR;
    protected static final String KEYWORD_AND        = "and";
    protected static final String KEYWORD_OR         = "or";
    protected static final String KEYWORD_NOT        = "not";
    /**
     * Never empty: init seeds it with DataType.ANY and setType replaces the contents with one
     * type, so getType can read the first entry.
     */
    private List types;

    protected LogicalOp groupOp;
    protected boolean constant;
    protected boolean required;
    // This is TRUE for constraints from ConstraintGroup.
    protected boolean isGroup;
    // If set, the legal values are prefixed with "not".
    protected boolean not;
    protected List constraints;
    /**
     * Starts as the immutable Collections.EMPTY_SET and is swapped for a HashSet on the first
     * registration, because adding to EMPTY_SET would throw UnsupportedOperationException.
     */
    protected Set registeredParams;

    protected Constraint() {
        init();
    }

    private void init() {
        this.types          = new LinkedList();
        types.add(DataType.ANY);
        this.constant       = DEFAULT_CONSTANT;
        this.required       = DEFAULT_REQUIRED;
        this.constraints    = new LinkedList();
        this.isGroup        = DEFAULT_CONTAINER;
        this.not            = DEFAULT_NOT;
        this.groupOp        = DEFAULT_OP;
        this.registeredParams = Collections.EMPTY_SET;
    }

    public List getTypes() {
        return types;
    }

    protected void setType(DataType t) {
        types.clear();
        types.add(t);
    }

    public DataType getType() {
        return (DataType) types.get(0);
    }

    protected void addConstraint(Constraint c) {
        constraints.add(c);
    }

    protected void checkConstant() {
        if(constant) {
            throw new IllegalStateException(
                "Constraint is unmodifiable.");
        }
    }

    /**
     * Only stateful constraints record parameters; stateless ones ignore the call. A constraint
     * that cannot be shared throws once it already holds a different parameter, while registering
     * the same parameter again is accepted.
     */
    void register(Parameter param) {
        if(this.isStateful()) {
            if(!canBeAppliedToMultipleParams() 
               && registeredParams.size() > 0
               && (registeredParams.contains(param) == false)
              ) {
                throw new IllegalArgumentException(
                    "This constraint can be added to at most one parameter."
                    );
            }
            if(registeredParams.isEmpty()) {
                registeredParams = new HashSet();
            }
            registeredParams.add(param);
        }
    }

    Collection getRegisteredParams() {
        return registeredParams;
    }

    boolean isGroup() {
        return isGroup;
    }

    boolean isConstant() {
        return constant;
    }

    void setConstant() {
        constant = true;
    }

    List getConstraints() {
        return constraints;
    }

    // Core methods

    abstract boolean isValidValue(Parameter param, 
                                  Object someValue, 
                                  Object[] typedValue
                                 );

    abstract boolean isSatisfied();

    void setNOT() {
        checkConstant();
        this.not = true;
    }

    public boolean getNOT() {
        return not;
    }

    protected void setRequired() {
        checkConstant();
        this.required = true;
    }

    boolean isRequired() {
        return required;
    }

    boolean isUnique() {
        return false;
    }

    /**
     * Brackets the legal values only when Lib.IsValue accepts them, then puts the not keyword in
     * front, so legal values x with the not flag print as not[x]; otherwise getLegalValues is
     * returned unchanged.
     */
    public String toString() {
        String string = getLegalValues();

        if(Lib.IsValue(string)) {
            StringBuffer buffer = new StringBuffer();

            buffer.append(OPEN_SET);
            buffer.append(string);
            buffer.append(CLOSE_SET);
            string = buffer.toString();

            if(not) {
                string = KEYWORD_NOT + string;
            }
        }
        return string;
    }

    protected void setOperator(LogicalOp someOp) {
        this.groupOp = someOp;
    }

    public LogicalOp getOperator() {
        return groupOp;
    }

    abstract String getLegalValues();

    abstract Object cloneAsNeeded(boolean sameParameter);

    public abstract boolean forStructured();

    public abstract boolean forScalar();

    abstract boolean isType();

    boolean isCardinality() {
        return false;
    }

    public abstract boolean canBeAppliedToMultipleParams();

    abstract boolean isStateful();

    abstract boolean isIndependent();

    /**
     * False as soon as the type list contains DataType.ANY or DataType.STRUCT anywhere.
     */
    boolean isTyped() {
        return !types.contains(DataType.ANY) 
               && !types.contains(DataType.STRUCT);
    }

    boolean isUntyped() {
        return types.contains(DataType.ANY);
    }

    boolean isStateless() {
        return !isStateful();
    }

    boolean isDependent() {
        return !isIndependent();
    }
}
