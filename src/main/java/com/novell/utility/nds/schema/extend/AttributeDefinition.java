/*
 * Holds one parsed attribute definition: its name and a member table that SchemaParser fills under
 * Integer token-type keys and SchemaExtender turns into directory attributes.
 */
package com.novell.utility.nds.schema.extend;

import java.util.Hashtable;

class AttributeDefinition implements Definition {
    String name;
    Hashtable members;

    public AttributeDefinition(String name) {
        this.name = name;
        members = new Hashtable();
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

    /**
     * Replaces the table by reference, so later putMember calls write into the caller's table.
     */
    protected void setMembers(Hashtable members) {
        this.members = members;
    }

}
