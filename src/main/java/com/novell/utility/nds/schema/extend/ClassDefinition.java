/*
 * Holds one parsed class definition: its name, its member table keyed by token type, and the
 * superclass and containment class names that SchemaSymbolTable follows to order classes before
 * they are created.
 */
package com.novell.utility.nds.schema.extend;

import java.util.Hashtable;

class ClassDefinition implements Definition {
    String name;
    Hashtable members;

    /**
     * Either array is null when the script gave no matching member, and SchemaSymbolTable checks
     * for that.
     */
    String[] parentNames;
    String[] containedByNames;

    public ClassDefinition(String name, String[] parentNames, String[] containedByNames) {
        this.name = name;
        members = new Hashtable();
        this.parentNames = parentNames;
        this.containedByNames = containedByNames;
    }

    public String getName() {
        return name;
    }

    public Object getMember(String member) {
        return members.get(member);
    }

    public void putMember(String member, Object value) {
        members.put(member, value);
    }

    public Hashtable getMembers() {
        return members;
    }

    public String[] getParentNames() {
        return parentNames;
    }

    public String[] getContainedByNames() {
        return containedByNames;
    }

    protected void setMembers(Hashtable members) {
        this.members = members;
    }
}
