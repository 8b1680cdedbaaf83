package com.novell.xsl.parser;

import com.novell.xsl.extensions.ExtensibleFunctionLibrary;
import com.novell.xsl.extensions.exslt.ExsltFunctions;
import com.novell.xsl.functions.XSLTBuiltIns;

/**
 * Function library with the XSLT builtins and the EXSLT functions
 */
public class XsltFunctionLibrary extends ExtensibleFunctionLibrary
{
    /**
     * Registers the XSLT built-ins before the EXSLT functions, so any name clash is settled by
     * what ExtensibleFunctionLibrary does on a repeated add.
     */
    public XsltFunctionLibrary()
    {
        // Load the XSLT builtins
        XSLTBuiltIns.addBuiltIns( this );

        // Load the EXSLT function libraries
        ExsltFunctions.addFunctions( this );
    }

    /**
     * Same registration as the default constructor, with the class loader handed to the
     * superclass.
     */
    public XsltFunctionLibrary( ClassLoader loader )
    {
        super( loader );

        // Load the XSLT builtins
        XSLTBuiltIns.addBuiltIns( this );

        // Load the EXSLT function libraries
        ExsltFunctions.addFunctions( this );
    }
}
