/*
 * Combines member constraints into one constraint. It validates a value by asking the members in
 * list order and joins their answers with AND or OR, with OR as the default. Members are frozen
 * when added, and a companion set drops any member equal to one already present. Properties such
 * as forScalar, isStateful and getTypes are recomputed from the members on each call, while
 * hashCode is cached and freezes the group the first time it runs. Because a group is itself a
 * Constraint, groups can nest.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Container for constraints.
 * <p>
 * By default, the members of a group are combined with the OR operator.
 * </p>
 * @see Constraint
 */
public class ConstraintGroup extends Constraint {
    // Used to prevent adding the same constraint twice.
    private Set constraintSet;
    private int hashCode;
    private boolean hashCodeSet;

    /**
     * Starts with the shared immutable empty set; add replaces it with a HashSet before the first
     * insertion.
     */
    public ConstraintGroup () {
        this.isGroup = true;
        // Default
        this.constraintSet = Collections.EMPTY_SET;
    }

    // Copies another group, cloning its members as needed.
    private ConstraintGroup(ConstraintGroup other, 
                            boolean sameParameter
                           ) {
        this.isGroup    = true;
        this.constant   = other.constant;
        this.groupOp    = other.groupOp;
        this.not        = other.not;
        this.required   = other.required;

        // Sized from the source so the copy holds the same members in the same order; the
        // superclass constructor has already given the copy a fresh list of types.
        this.constraintSet  = 
            new HashSet(other.constraintSet.size());
        this.constraints   = 
            new ArrayList(other.constraints.size());

        for(ListIterator l = other.constraints.listIterator(); 
            l.hasNext();
            ) 
        {
            Constraint c = ((Constraint) l.next());

            // Each member decides whether to return itself, as BooleanConstraint and
            // CharConstraint do, or a copy; sameParameter is passed on unchanged.
            c = (Constraint) c.cloneAsNeeded(sameParameter);

            // Members copied from a constant group are frozen again, so the copy of a constant
            // group is constant throughout.
            if(other.constant) {
                c.setConstant();
            }
            this.constraints.add(c);
            this.constraintSet.add(c);
        }
    }

    public void setNOT() {
        checkConstant();
        this.not = true;
    }

    /**
     * Freezing recurses into nested groups. Because there is no checkConstant here, calling it on
     * an already constant group is harmless.
     */
    void setConstant() {
        this.constant = true;

        for(ListIterator l = constraints.listIterator(); l.hasNext();) {
            Constraint c = (Constraint) l.next();
            c.setConstant();
        }
    }

    /**
     * True only when every member supports structured values; an empty group returns true, and the
     * loop stops at the first false.
     */
    public boolean forStructured(){
        boolean structured = true;

        for(ListIterator l = constraints.listIterator(); l.hasNext();) {
            Constraint c = (Constraint) l.next();

            structured &= c.forStructured();

            if(!structured) {
                break;
            }
        }
        return structured;
    }

    public boolean forScalar(){
        boolean scalar = true;

        for(ListIterator l = constraints.listIterator(); l.hasNext();) {
            Constraint c = (Constraint) l.next();

            scalar &= c.forScalar();

            if(!scalar) {
                break;
            }
        }
        return scalar;
    }

    /**
     * A null operator is ignored and the current one is kept; a constant group throws
     * IllegalStateException.
     */
    public void setOperator(LogicalOp someOp) {
        checkConstant();
        if(someOp != null) {
            this.groupOp = someOp;
        }
    }

    public void add(Constraint constraint) {
        if(constraint == null) {
            return;
        }
        // Dependent members are refused, which lets isIndependent report true for every group.
        if(constraint.isDependent()) {
            throw new IllegalArgumentException(
                "Grouping of dependent constraints is not supported."
                );
        }
        // setRequired throws IllegalStateException when the group is already constant.
        if(constraint.isRequired()) {
            // A required member makes the group required.
            this.setRequired();
        }
        // The member is frozen even if it turns out to be a duplicate and is not added.
        constraint.setConstant();

        // Ensures that no constraint is added twice to one constraintSet.
        if(!constraintSet.contains(constraint)) {
            // A member equal to one already present is skipped silently, so adding the same
            // constraint twice leaves a single entry.
            this.addConstraint(constraint);

            if(constraintSet.isEmpty()) {
                this.constraintSet = new HashSet();
            }
            this.constraintSet.add(constraint);
        }
    }

    // Applies the members according to the group operator.
    boolean isValidValue(Parameter param, 
                         Object someValue, 
                         Object[] typedValue
                        ) {
        // Every member receives the original someValue rather than a converted one. All members
        // write into the same typedValue array, so a later member can overwrite what an earlier
        // one stored. An operator other than AND or OR throws RuntimeException.
        if(groupOp == LogicalOp.AND) {
            // All members must accept the value.
            return applyANDGroup(param, someValue, typedValue);
        }
        else if(groupOp == LogicalOp.OR) {
            // The first member that accepts the value wins.
            return applyORGroup(param, someValue, typedValue);
        }
        else {
            throw new RuntimeException("Broken IF-ELSE statement.");
        }
    }

    /**
     * A single member yields its own legal values without brackets. Members with legal values x
     * and y yield ([x] op [y]): each member is rendered by its toString, which adds brackets and
     * any not prefix, and they are joined by the operator's toString.
     */
    String getLegalValues() {
        int size = constraints.size();

        if(size == 0) {
            return "";
        }
        else if(size == 1) {
            Constraint constraint = (Constraint) (constraints.get(0));
            return constraint.getLegalValues();
        }
        else {
            int current = 1;
            StringBuffer buffer = new StringBuffer(size * 32);

            buffer.append("(");
            for(ListIterator c = constraints.listIterator(); c.hasNext();) {
                Constraint constraint = (Constraint) c.next();
                buffer.append(constraint.toString());

                if(current < size) {
                    buffer.append(" " +groupOp.toString()+" ");
                }
                current++;
            }
            buffer.append(")");
            return buffer.toString();
        }
    }

    /**
     * An empty group accepts every value, and evaluation stops at the first member that rejects,
     * so later members are never consulted.
     */
    private boolean applyANDGroup(Parameter param, 
                                  Object someValue, 
                                  Object[] typedValue
                                 ) {
        for(ListIterator c = constraints.listIterator(); c.hasNext();) {
            Constraint constraint = (Constraint) c.next();
            if(!constraint.isValidValue(param, someValue, typedValue)) {
                return false;
            }
        }
        return true;
    }

    private boolean applyORGroup(Parameter param, 
                                 Object someValue, 
                                 Object[] typedValue
                                ) {
        // An empty OR group accepts everything rather than rejecting for lack of a matching
        // member.
        if(constraints.isEmpty()) {
            return true;
        }

        for(ListIterator c = constraints.listIterator(); c.hasNext();) {
            Constraint current = (Constraint) c.next();

            // The first one encountered returns true.
            if(current.isValidValue(param, someValue, typedValue)) {
                return true;
            }
        }
        // If none is satisfied, then return false
        return false;
    }

    /**
     * The sum does not depend on member order, which fits equals ignoring order under OR; the
     * operator and the not flag do not contribute. The first computation also freezes the group
     * and its members.
     */
    public int hashCode() {
        if(hashCodeSet) {
            return hashCode;
        }
        hashCode = 0;

        for(ListIterator l = constraints.listIterator(); l.hasNext();) {
            hashCode += l.next().hashCode();
        }
        this.setConstant();
        hashCodeSet = true;
        return hashCode;
    }

    /**
     * Accepts any Constraint and compares member lists. The sizes must match, and with more than
     * one member the operators must match too. Under OR, each member here must appear in the other
     * list, so [A, B] equals [B, A]; under AND, members are compared pairwise in order, so those
     * two differ. The branch is chosen by this group's own operator.
     */
    public boolean equals(Object o) {
        boolean equal = false;

        if(o instanceof Constraint) {
            Constraint other = (Constraint) o;

            equal = (constraints.size() == other.constraints.size()); 

            if(equal) {
                if(constraints.size() > 1) {
                    // The contained elements must share the same grouping 
                    // operator.
                    equal = (groupOp == other.groupOp);
                }
                if(equal) {
                    if(groupOp == LogicalOp.OR) {
                        // The order of the listed members is not relevant.
                        for(ListIterator th = constraints.listIterator();
                            th.hasNext();
                           ) 
                        {
                            if(!other.constraints.contains(th.next())) {
                                equal = false;
                                break;
                            }
                        }
                    }
                    else if(groupOp == LogicalOp.AND) {
                        // The order of the listed members is relevant.
                        for(ListIterator th = constraints.listIterator(),
                            ot = other.constraints.listIterator();
                            th.hasNext()&&ot.hasNext();
                           ) 
                        {
                            Constraint tc = (Constraint) th.next();
                            Constraint oc = (Constraint) ot.next();

                            if(!tc.equals(oc)) {
                                equal = false;
                                break;
                            }
                        }
                    }
                    else {
                        throw new IllegalStateException("Broken IF-ELSE"
                            + " statement.");
                    }
                }
            }
        }
        return equal;
    }

    /**
     * Always builds a new group, even when every member returns itself, so adding to the copy
     * leaves the original's member list untouched.
     */
    Object cloneAsNeeded(boolean sameParameter) {
        return new ConstraintGroup(this, sameParameter);
    }

    boolean isType() {
        return false;
    } 

    /**
     * True only when every member can be shared; an empty group returns true.
     */
    public boolean canBeAppliedToMultipleParams() {
        boolean can = true;

        for(ListIterator l = constraints.listIterator(); l.hasNext();) {
            Constraint c = (Constraint) l.next();

            // True only when every member can be shared by several parameters.
            can &= c.canBeAppliedToMultipleParams();

            if(!can) {
                break;
            }
        }
        return can;
    }

    /**
     * Stateful as soon as any member is; an empty group is stateless, so register ignores it.
     */
    boolean isStateful() {
        boolean stateful = false;

        for(ListIterator l = constraints.listIterator(); l.hasNext();) {
            Constraint c = (Constraint) l.next();

            stateful |= c.isStateful();

            if(stateful) {
                break;
            }
        }
        return stateful;
    }

    /**
     * Builds a new list on each call from the types of typed members, in member order, repeating a
     * type that several members share. With no typed member the result is just DataType.ANY.
     */
    public List getTypes() {
        List list = new ArrayList(constraints.size());

        for(ListIterator l = constraints.listIterator(); l.hasNext();) {
            Constraint c = (Constraint) l.next();

            if(c.isTyped()) {
                list.add(c.getType());
            }
        }
        if(list.isEmpty()) {
            list.add(DataType.ANY);
        }
        return list;
    }

    /**
     * Typed when at least one member is typed, unlike the base rule, which checks this
     * constraint's own type list.
     */
    boolean isTyped() {
        boolean typed = false;

        for(ListIterator l = constraints.listIterator(); l.hasNext();) {
            Constraint c = (Constraint) l.next();

            typed |= c.isTyped();

            if(typed) {
                break;
            }
        }
        return typed;
    }

    boolean isIndependent() {
        return true;
    }

    boolean isSatisfied() {
        return true;
    }
}
