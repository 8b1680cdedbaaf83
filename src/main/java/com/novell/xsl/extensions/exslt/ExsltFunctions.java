/*
 * Registers the EXSLT common-namespace functions (node-set and object-type) into a FunctionLibrary
 * that the caller supplies. The class holds only the namespace constant and this static helper.
 */
package com.novell.xsl.extensions.exslt;

import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.FunctionLibrary;

/**
 * Builtin EXSLT functions.
 */
public final class ExsltFunctions
{
    /**
     * EXSLT common namespace.
     */
    public static final NamespaceName  EXSL_COMMON_NAMESPACE =
    				      new NamespaceName("http://exslt.org/common");

    public static final void addFunctions(FunctionLibrary library)
    {
	library.addFunction(new exslNodeSet());
	library.addFunction(new exslObjectType());
    }

    // Prevent instantiation
    private ExsltFunctions()
    {
    }

}
