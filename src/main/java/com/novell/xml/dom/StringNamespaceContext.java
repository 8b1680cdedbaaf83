/*
 * Prefix-to-namespace table filled from alternating prefix and URI strings and used to turn
 * qualified names into expanded names. An unknown prefix maps to the null namespace.
 */
package com.novell.xml.dom;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.NamespaceContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringNamespaceContext
    implements NamespaceContext {

    /**
     * Reads entries in pairs; an odd count or a non-string entry throws IllegalArgumentException,
     * with earlier pairs already stored. Example: ["p", "u1", "q", "u2"] maps p and q, and a
     * repeated prefix keeps its last URI.
     */
    StringNamespaceContext(List namespaces)
        throws IllegalArgumentException {
        try {
            Iterator niter = namespaces.iterator();
            while (niter.hasNext()) {
                String prefix = (String)niter.next();
                if (!niter.hasNext()) {
                    throw new IllegalArgumentException(
                        "Entries in namespace list must come in prefix/URI pairs");
                }
                String uri = (String)niter.next();
                namespaceMap.put(prefix, new NamespaceName(uri));
            }
        }
        catch (ClassCastException ccx) {
            throw new IllegalArgumentException(
                "Entries in namespace list must be strings");
        }
    }

    StringNamespaceContext(String[] namespaces)
        throws IllegalArgumentException {
        int len = namespaces.length;
        // The length is checked before anything is stored, so a bad array leaves the table empty.
        if (len % 2 != 0) {
            throw new IllegalArgumentException(
                "Entries in namespace list must come in prefix/URI pairs");
        }
        for (int n = 0; n < len; n += 2) {
            namespaceMap.put(namespaces[n], new NamespaceName(namespaces[n+1]));
        }
    }

    public NamespaceName getNamespaceName(String prefix) {
        NamespaceName ns = (NamespaceName)namespaceMap.get(prefix);
        return (ns == null) ? NamespaceName.NULL_NAMESPACE : ns;
    }

    public ExpandedQName getExpandedName(String qname)
    {
        String local, prefix;
        int colonIx = qname.indexOf(':');

        // A colon at position 0 does not count, so ":a" is taken whole as an unprefixed name.
        // Example: "p:a" gives p's namespace, local name a and prefix p.
        if (colonIx > 0) {
            prefix = qname.substring(0, colonIx);
            local = qname.substring(colonIx+1);
            return new ExpandedQName(getNamespaceName(prefix), local, prefix);
        }
        else {
            return new ExpandedQName(NamespaceName.NULL_NAMESPACE, qname);
        }
    }

    private Map namespaceMap = new HashMap();
}
