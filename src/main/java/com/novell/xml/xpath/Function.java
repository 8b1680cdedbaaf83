package com.novell.xml.xpath;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A template which implements an X P a t h F u n c t i o n C a l l.
 *
 * The function is invoked by reflection on public methods of the
 * implementing class named after the local part of the signature's
 * name, one for the required arguments alone and one for each
 * number of optional arguments appended to them. If the first two
 * required arguments are a Node and an ExpressionContext, the
 * current node and context are passed in them.
 *
 * @see #invoke(Object[])
 */

public abstract class Function
{
    /**
     * Create a new Function.
     *
     * @param signature The name, return type and argument types of
     * the function. Used during parse-time compilation to identify the
     * function and check its arguments.
     */
    protected Function( FunctionSignature signature )
    {
        this.signature = signature;
    }


    /**
     * Returns a function instance for the given arguments to execute.
     * A singleton function may simply return <code>this</code>. Other
     * functions may choose to return context-sensitive proxies
     *
     * @param arguments The arguments with which the function is called
     *
     * @exception com.novell.xml.xpath.XPathParserException Unable to get an instance
     * of the given function.
     */
    public Function getInstance( ArgumentList arguments )
        throws XPathParserException
    {
        return this;
    }


    /**
     * Invoke the function with arguments. The invoked method must
     * return an ExpressionValue.
     *
     * @param arguments The arguments to this function.
     *
     * @exception XPathEvaluationException Thrown if the native invocation
     * of the function causes an exception during evaluation. This may occur
     * in the process of function invocation by way of type checking or
     * conversion errors.
     */
    public ExpressionValue invoke( Object[] arguments )
	throws XPathEvaluationException
    {
        // Methods are looked up lazily on the first invoke and cached for later calls.
        if ( methods == null )
        {
            findMethods();
        }

        // Determine the number of optional arguments provided
        // in the arguments parameter.

        int optLength = arguments.length - signature.getRequiredArgs().length;

        try
        {
            // ClassCastException arises when the found method does not return an ExpressionValue;
            // it is reported as a conversion error.
            return ( ExpressionValue ) methods[ optLength ].invoke( this, arguments );
        }
        catch ( ClassCastException e )
        {
            throw new XPathConversionException( e.getMessage() );
        }
        catch ( InvocationTargetException e )
        {
            // Exceptions thrown inside the target method arrive wrapped and are reported with the
            // function's qualified name.
            throw new XPathEvaluationException
                ( XPathEvaluationException.FUNCTION_ERROR, new String[] { getSignature().getName().getQName(),
                  e.getMessage() } );
        }
        catch ( java.lang.IllegalAccessException e )
        {
            throw new XPathEvaluationException
                ( XPathEvaluationException.FUNCTION_ERROR, new String[] { getSignature().getName().getQName(),
                  e.getMessage() } );
        }
    }


    /**
     * Return true if the entire function call expression is
     * considered to be constant.
     */
    public boolean isConstant()
    {
        return false;
    }


    /**
     * Give this function an opportunity to register with the
     * registrar so that it can reset internal state variables
     * when the registrar requests it.
     */
    public void registerForReset( XPathResetRegistrar resetRegistrar )
    {
    }


    /**
     * This function's signature.
     */
    protected FunctionSignature getSignature()
    {
        return signature;
    }
    
    
    private void findMethods()
	throws XPathEvaluationException
    {
	try
	{
	    // getClass gives the concrete subclass, so the methods are looked up on the implementing
	    // class.
	    Class thisClazz = this.getClass();
	    Class[] tempClazzArray = null;

	    // One method for the required arguments alone, plus one
	    // for each number of optional arguments appended to them.

	    methods = new Method[ 1 + signature.getOptionalArgs().length ];

	    // First do the basic method which consists solely of required 
	    // arguments.

	    tempClazzArray = signature.getRequiredArgs();
            
	    // Every arity must exist as a public method named after the local part of the name; a
	    // missing one fails the whole lookup.
	    methods[ 0 ] = thisClazz.getMethod( signature.getName().getLocalPart(), 
						tempClazzArray );

	    int reqArgsLength = tempClazzArray.length;
	    Class[] optArgs = signature.getOptionalArgs();

	    for ( int j=1; j < methods.length; j++ )
	    {
		tempClazzArray = new Class[ reqArgsLength + j ];

		// Copy the required args into the temp array.

		int tempIndex = 0;
		for ( int k=0; k < reqArgsLength; k++ )
		{
		    tempClazzArray[ tempIndex ] = signature.getRequiredArgs()[ k ];
		    tempIndex++;
		}

		// Copy the first j optional args into the temp array.
		
		// Method j takes the first j optional argument types in order.
		for ( int k=0; k < j; k++ )
		{
		    tempClazzArray[ tempIndex ] = optArgs[ k ];
		    tempIndex++;
		}

		methods[ j ] = thisClazz.getMethod( signature.getName().getLocalPart(), 
						    tempClazzArray );
	    }
	}
	catch( NoSuchMethodException nsme )
	{
	    // The array is already allocated at this point, so a failed lookup leaves it partly filled
	    // and non-null; a later invoke will not retry the lookup.
	    throw new XPathEvaluationException
                ( XPathParserException.FUNCTION_NOT_FOUND, signature.getName().toString() );
	}
    }

    
    private FunctionSignature signature;
    private Method[] methods = null;
}
