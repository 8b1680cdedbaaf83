/*
 * Common view of a parsed class or attribute: a name and a member table.
 */
package com.novell.utility.nds.schema.extend;

import java.util.Hashtable;

interface Definition {
    String getName();

    Object getMember(String member);

    void putMember(String member, Object value);

    Hashtable getMembers();
}
