/*
 * Lookup interface that maps a name string to its NamespaceName or its ExpandedQName.
 */
package com.novell.xml.xpath;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;

public interface NamespaceContext {
    NamespaceName getNamespaceName(String name);
    ExpandedQName getExpandedName(String name);
}
