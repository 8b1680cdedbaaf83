package com.novell.xml.xpath;

import com.novell.xml.util.ExpandedQName;

/**
 * A function library for use during expression parsing.
 */
public interface FunctionLibrary
{
    /**
     * Find the function with the given name.
     *
     * @exception XPathParserException Thrown if the function
     * cannot be found.
     */
    public abstract Function getFunction( ExpandedQName name )
        throws XPathParserException;


    /**
     * Determine if a particular function is available
     * in this library.
     *
     * @return <code>true</code> if the function
     * is available, <code>false</code> if the function
     * is not available.
     */
    public abstract boolean isFunctionAvailable( ExpandedQName name );


    /**
     * Add a function to this library.
     */
    public abstract void addFunction( Function function );
}
