package com.novell.xml.xpath;

import com.novell.xml.util.ExpandedQName;

/**
 * A signature for an XPath function.
 */
public class FunctionSignature
{
    /**
     * Create a new FunctionSignature with no arguments.
     */
    public FunctionSignature( ExpandedQName name, Class returnType )
    {
        this.name = name;
        this.returnType = returnType;
        requiredArguments = new Class[ 0 ];
        optionalArguments = new Class[ 0 ];
    }


    /**
     * Create a new FunctionSignature with required arguments.
     */
    public FunctionSignature( ExpandedQName name, Class returnType, 
			      Class[] requiredArguments )
    {
        this.name = name;
        this.returnType = returnType;
        // The arrays are stored without copying, so changes by the caller show through
        // getRequiredArgs and getOptionalArgs.
        this.requiredArguments = requiredArguments;
        optionalArguments = new Class[ 0 ];
    }


    /**
     * Create a new FunctionSignature with required and 
     * optional arguments.
     */
    public FunctionSignature( ExpandedQName name, Class returnType,
			      Class[] reqArgs, Class[] optArgs )
    {
        this.name = name;
        this.returnType = returnType;
        this.requiredArguments = reqArgs;
        optionalArguments = optArgs;
    }


    /**
     * Get the name of this function's signature.
     */
    public ExpandedQName getName()
    {
        return ( name );
    }


    /**
     * Get the list of required arguments for this function's signature.
     */
    public Class[] getRequiredArgs()
    {
        return ( requiredArguments );
    }


    /**
     * Get the list of optional arguments for this function's signature.
     * The optional arguments may be appended to the required args to
     * get the entire set of args for a call, or may be omitted.
     */
    public Class[] getOptionalArgs()
    {
        return ( optionalArguments );
    }


    /**
     * Get the return type for this function, so that it's result can be used
     * in other XPath calculations. 
     */
    public Class getReturnType()
    {
        return ( returnType );
    }


    private
        ExpandedQName name;

    private
        Class[] requiredArguments;

    private
        Class[] optionalArguments;

    private
        Class returnType;

    /**
     * Get the leading argument types (Node, ExpressionContext) that
     * mark a function as taking the current node and context.
     */
    public static Class[] getContextArgTypes()
    {
	try
	{
	    // The array is filled lazily without synchronization; concurrent first calls may each
	    // build one, which is harmless since the contents are the same.
	    if ( contextArgs == null )
	    {
		contextArgs = new Class[ 2 ];
		
		contextArgs[ 0 ] = Class.forName( "org.w3c.dom.Node" );
		
		contextArgs[ 1 ] =
		    Class.forName( "com.novell.xml.xpath.ExpressionContext" );
	    }
	    return contextArgs;
	}
	catch( ClassNotFoundException cnfe )
	{
	    // Serious XPath error. Halt!

	    throw new Error( cnfe.getLocalizedMessage() );
	}
    }

    private static Class[] contextArgs = null;
}
