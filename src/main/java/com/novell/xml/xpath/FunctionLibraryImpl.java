/*
 * Keeps functions in a HashMap keyed by the ExpandedQName of each function's signature, so lookups
 * rely on ExpandedQName's equals and hashCode. addFunction registers or replaces a function.
 * isFunctionAvailable reports whether one is present. getFunction returns it or throws a
 * FUNCTION_NOT_FOUND parser exception.
 */
package com.novell.xml.xpath;

import com.novell.xml.util.ExpandedQName;

import java.util.HashMap;
import java.util.Map;

/**
 * A function library for use during expression parsing.
 */
public class FunctionLibraryImpl
    implements FunctionLibrary
{

    /**
     * Find the function with the given name, or throw if it
     * is not in this library.
     */
    public Function getFunction( ExpandedQName qualifiedName )
        throws XPathParserException
    {
        // A ClassCastException or NullPointerException raised during lookup is reported as the
        // same not-found error.
        try 
        {
            Function function = findFunction( qualifiedName );
            if ( function == null ) 
            {
                throw new XPathParserException( XPathParserException.FUNCTION_NOT_FOUND, qualifiedName.getQName() );
            }
            else 
            {
                return function;
            }
        }
        catch (ClassCastException cce) 
        {
            throw new XPathParserException( XPathParserException.FUNCTION_NOT_FOUND, qualifiedName.getQName() );
        }
	catch (NullPointerException npe) 
        {
            throw new XPathParserException( XPathParserException.FUNCTION_NOT_FOUND, qualifiedName.getQName() );
        }
    }


    public boolean isFunctionAvailable( ExpandedQName qualifiedName )
    {
        Function function = findFunction( qualifiedName );
        return ( function != null );
    }


    public void addFunction( Function function )
    {
        // Removing first makes the new signature's name object the stored key as well as the
        // value; a later add under an equal name replaces the earlier function.
        functions.remove( function.getSignature().getName() );
        functions.put( function.getSignature().getName(), function );
    }


    protected Function findFunction( ExpandedQName qualifiedName )
    {
        return ( Function )functions.get( qualifiedName );
    }


    private Map functions = new HashMap();
}
