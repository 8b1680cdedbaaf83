/*
 * Compiles one function call at parse time and runs it at evaluation time. Each constructor asks
 * the Function for an instance. setupArgs then matches each argument's result type against the
 * signature's required types and then its optional types. For each frame slot it records a
 * conversion code, a number caster or a preallocated ExpressionValue, and it throws a parser
 * exception for too few, too many or unconvertible arguments. Each evaluate evaluates the
 * arguments and has frameArguments convert them into the same argFrame array. That array goes to
 * Function.invoke, which picks the reflected method by argument count.
 */
package com.novell.xml.xpath;

import java.io.PrintWriter;
import java.math.BigDecimal;

import org.w3c.dom.Node;

/**
 * A representation of X P a t h F u n c t i o n C a l l.
 * <blockquote><pre>
 * FunctionName ( ArgumentList )
 * </pre></blockquote>
 */
public class FunctionCall implements Expression 
{
    /**
     * Builds a call with an empty argument list; the nulls assigned below are replaced when
     * setupArgs allocates the frame, type and caster arrays.
     */
    public FunctionCall( Function function )
        throws XPathParserException
    {
        args = new ArgumentList();
        // With no arguments, setupArgs still builds the frame and checks required arguments.
        this.function = function.getInstance( args );
        argFrame = null;
        argCaster = null;
        argType = null;
        setupArgs();
    }


    /**
     * A null argument list is treated as an empty one. getInstance sees the arguments before any
     * type check, so the returned instance's signature is the one setupArgs checks them against.
     */
    public FunctionCall( Function function, ArgumentList arguments )
        throws XPathParserException
    {
        args = ( arguments == null ? new ArgumentList() : arguments );
        this.function = function.getInstance( args );
        setupArgs();
    }


    public Function getFunction()
    {
        return function;
    }


    public String toString()
    {
        return new StringBuffer().append( function.toString() )
            .append( "(" ).append( args.toString() )
            .append( ")" ).toString();
    }


    /**
     * Arguments are evaluated against the same node and context as the call itself. With no
     * arguments the shared empty array is used, so frameArguments fills only the context slots, if
     * any. argFrame is overwritten in place on every evaluation and handed to invoke.
     */
    public ExpressionValue evaluate( Node node, ExpressionContext context )
        throws XPathEvaluationException
    {
        ExpressionValue[] evalArgs;

        if ( args.count() > 0 ) 
        {
            evalArgs = args.evaluate( node, context );
        }
        else 
        {
            evalArgs = nullArgs;
        }
        frameArguments( evalArgs, node, context );

        return function.invoke( argFrame );
    }


    public boolean isConstant()
    {
        return function.isConstant();
    }


    public Class getResultType()
    {
        return ( function.getSignature().getReturnType() );
    }


    public void registerForReset( XPathResetRegistrar resetRegistrar )
    {
        function.registerForReset( resetRegistrar );
    }


    public void dump( PrintWriter writer, int level )
    {
        XPathUtil.dump( this, writer, level );
    }


    /**
     * Copy evaluated argument list values into the object array
     * to be passed to the inheriting class's invoke method.
     */
    protected void frameArguments( ExpressionValue[] evalArgs, Node node, ExpressionContext context )
        throws XPathEvaluationException
    {
	// Evaluated argument i goes to frame slot i + dispArgsOffset, so with context passed the first
	// argument lands in slot 2; the conversion for each slot was chosen once by setupArgs.
	int dispArgsOffset = 0;

        // If the function takes the current node and the context,
        // they are always the first two elements of the frame.

        if ( passContext )
        {
            argFrame[ 0 ] = node;
            argFrame[ 1 ] = context;

            // Remember to skip the first two elements in some loops
	    // below.

            dispArgsOffset = 2;
        }
	
	for ( int i=0; i < evalArgs.length; i++ )
	{
	    if ( argType[ i+dispArgsOffset ] == TYPE_CORRECT ) 
            {
                // The value already matches the declared type and is stored as is. In the
                // ExpressionValue case that follows, the instance argConversion preallocated for
                // this slot is refilled by castFrom instead of being replaced.
                argFrame[ i+dispArgsOffset ] = evalArgs[ i ];
            }
	    else if ( argType[ i+dispArgsOffset ] == TYPE_EXPRESSION_VALUE )
	    {
		( ( ExpressionValue ) argFrame[ i+dispArgsOffset ] ).castFrom( evalArgs[ i ] );
	    }
	    else if ( argType[ i+dispArgsOffset ] == TYPE_BOOLEAN )
	    {
		argFrame[ i+dispArgsOffset ] = 
		    new Boolean( evalArgs[ i ].getBooleanValue() );
	    }
	    else if ( argType[ i+dispArgsOffset ] == TYPE_NUMBER )
	    {
		// The double is narrowed by the caster chosen for this slot's declared type, e.g. 3.7 for
		// an int parameter becomes Integer 3.
		argFrame[ i+dispArgsOffset ] = 
		    argCaster[ i+dispArgsOffset ].cast( evalArgs[ i ].getNumberValue() );
	    }
	    else if ( argType[ i+dispArgsOffset ] == TYPE_STRING )
	    {
		argFrame[ i+dispArgsOffset ] = evalArgs[ i ].getStringValue();
	    }
	    else if ( argType[ i+dispArgsOffset ] == TYPE_NATIVE )
	    {
		// Any other declared type receives the value's native object without conversion.
		argFrame[ i+dispArgsOffset ] = evalArgs[ i ].getNativeValue();
	    }
	}
    }


    /**
     * Copy declared argument list into the object array.
     * Note that if the first argument in the array is of class Node,
     * and the second argument is of class ExpressionContext, then the
     * argument list is shifted by two in order to make room for the 
     * current node and the context to be passed.
     */
    protected void setupArgs()
        throws XPathParserException
    {
        Class[] requiredArgs, optionalArgs, contextArgs;
	int contextOffset = 0;
	int i = 0;

	try 
	{
	    FunctionSignature fs = function.getSignature();
	    requiredArgs = fs.getRequiredArgs();
	    optionalArgs = fs.getOptionalArgs();
	    contextArgs = FunctionSignature.getContextArgTypes();
	    
	    // Discover if this function has context pre-pended
	    // to its args list.
	    // It has to match two elements in this case.
            
            if ( requiredArgs.length >= 2 && requiredArgs[0] == contextArgs[0] 
		 && requiredArgs[1] == contextArgs[1] ) 
            {
		// The test uses class identity, so subclasses of Node or ExpressionContext in the first
		// two positions do not count. When it matches, every frame index for real arguments is
		// shifted by two.
		contextOffset = 2;
                passContext = true;
            }
            
	    // Allocate an array the size of the arguments, plus two
            // for the node where the function is active and the
            // context in which it is used.
	    
            argFrame = new Object[ args.count() + ( passContext ? 2 : 0 ) ];
            // argCaster and argType parallel argFrame slot for slot; only slots given TYPE_NUMBER
            // get a caster.
            argCaster = new DoubleCaster[ argFrame.length ];
	    argType = new int[ argFrame.length ];


	    // If context is passed in, assume the first two args
	    // are correct.

	    if ( passContext )
            {
		// frameArguments writes the node and context into these two slots itself and never
		// converts them.
		argType[ 0 ] = TYPE_CORRECT;
		argType[ 1 ] = TYPE_CORRECT;
            }


            // Iterate through the required args first, then optional
	    // args, if needed and present. i indexes the frame, so the
	    // incoming argument is at i - contextOffset.

            for ( i=contextOffset; i < requiredArgs.length
			  && ( i - contextOffset ) < args.count(); i++ )
            {
		// First handle the most common case.

		if ( requiredArgs[ i ].isAssignableFrom
		     ( args.getArgument( i - contextOffset ).getResultType() ) )
                {
		    // The declared type is compared with the argument's static result type. A String
		    // result against a double parameter is not assignable and goes to argConversion, which
		    // picks a number conversion.
		    argType[ i ] = TYPE_CORRECT;
                }
		else
                {
		    argConversion( argFrame, argCaster, argType, i,
				   requiredArgs, i );
                }
            }
            
            // The loop stops when the call runs out of arguments, leaving i short of the required
            // count; e.g. required (Node, ExpressionContext, String) with no arguments leaves i at
            // 2, below 3.
            if ( i < requiredArgs.length )
            {
		throw 
		    new XPathParserException( XPathParserException.TOO_FEW_PARAMS );
            }
            
            // Optional types are consumed in order from where the required ones ended; j indexes
            // the optional types while i keeps advancing through the frame.
            if ( ( i - contextOffset ) < args.count() && optionalArgs.length != 0 )
            {
		for ( int j=0; j < optionalArgs.length
			      && ( i -  contextOffset ) < args.count(); i++, j++ )
                {
		    if ( optionalArgs[ j ].isAssignableFrom
			 ( args.getArgument( i - contextOffset ).getResultType() ) )
                    {
			argType[ i ] = TYPE_CORRECT;
                    }
		    else
                    {
			argConversion( argFrame, argCaster, argType, i,
				       optionalArgs, j );
                    }
                }
            }
            
            // Arguments left over once both lists are used up are too many; e.g. required
            // (String), optional (Number) and three arguments end with i at 2, below 3.
            if ( ( i - contextOffset ) < args.count() )
            {
		// Too many args
            
		throw new XPathParserException( XPathParserException.TOO_MANY_PARAMS );
            }
        }
	catch ( InstantiationException ie )
	{
	    // InstantiationException and IllegalAccessException come from preallocating an
	    // ExpressionValue in argConversion, and IllegalArgumentException from NumberCaster. The
	    // position reported is i + 1, the one-based frame slot being set up.
	    throw new XPathParserException( XPathParserException.WRONG_PARAM_TYPE, new String[] { Integer.toString( i + 1 ), 
					    function.getSignature().getName().getQName() } );

	}
	catch ( IllegalAccessException iae )
	{
	    throw new XPathParserException( XPathParserException.WRONG_PARAM_TYPE, new String[] { Integer.toString( i + 1 ),
					    function.getSignature().getName().getQName() } );
	}
	catch ( IllegalArgumentException iae )
	{
	    throw new XPathParserException( XPathParserException.WRONG_PARAM_TYPE, new String[] { Integer.toString( i + 1 ),
					    function.getSignature().getName().getQName() } );

	}
    }


    /**
     * Chooses how one frame slot is converted from the declared type at
     * signatureArray[signatureArrayPos]. Boolean is tested first because boolean.class is
     * primitive and would otherwise take the numeric branch. char is also primitive, so it reaches
     * NumberCaster and fails there.
     */
    private static
        void argConversion( Object[] objArray, DoubleCaster[] castArray, int[] typeArray, 
			    int currentIndex, Class[] signatureArray, int signatureArrayPos )
	throws InstantiationException, IllegalAccessException, IllegalArgumentException
    {

        // Non-exclusive tests follow. Do not reorganize the if
	// statements.

	if ( Boolean.TYPE.isAssignableFrom
	     ( signatureArray[ signatureArrayPos ]  ) 
	     || classBoolean.isAssignableFrom
	     ( signatureArray[ signatureArrayPos ] ) )
        {
	    typeArray[ currentIndex ] = TYPE_BOOLEAN; 
        }
	else if ( signatureArray[ signatureArrayPos ].isPrimitive()
		  || classNumber.isAssignableFrom
		  ( signatureArray[ signatureArrayPos ] ) )
        {
	    typeArray[ currentIndex ] = TYPE_NUMBER;

	    // The caster is built once here, so an unsupported numeric type fails at parse time rather
	    // than during evaluation.
	    castArray[ currentIndex ] = new NumberCaster( signatureArray[ signatureArrayPos ] );
        }
	else if ( classString.isAssignableFrom
		       ( signatureArray[ signatureArrayPos ] ) )
        {
	    typeArray[ currentIndex ] = TYPE_STRING;
        }
	else if ( interfaceExpressionValue.isAssignableFrom
		  ( signatureArray[ signatureArrayPos ] ) )
        {
	    // Each such slot gets its own instance from the declared class's no-argument constructor,
	    // refilled by castFrom on every evaluation. An interface, an abstract class or a class
	    // without that constructor fails here.
	    objArray[ currentIndex ] =  
		signatureArray[ signatureArrayPos ].newInstance();

	    typeArray[ currentIndex ] = TYPE_EXPRESSION_VALUE;
        }
	else
        {
	    // Any remaining type, such as a declared Node parameter, is filled from the evaluated
	    // value's native object.
	    typeArray[ currentIndex ] = TYPE_NATIVE;
        }
    }

    
    protected static class NumberCaster
        implements DoubleCaster
    {
        /**
         * The tests run from double down to byte, then BigDecimal and BigInteger, and each checks
         * both the primitive and the wrapper. A declared Number therefore matches Double first.
         * long.class fails the double and float tests and gets toLong.
         */
        public NumberCaster( Class ct )
            throws IllegalArgumentException
        {
            // Pick the first numeric type the declared class can
            // accept; the order of the tests is important.

            if ( !( ct.isAssignableFrom( Double.TYPE ) ||
                    ct.isAssignableFrom( FunctionCall.classDouble ) ) ) 
            {
                if ( !( ct.isAssignableFrom( Float.TYPE ) ||
                        ct.isAssignableFrom( FunctionCall.classFloat ) ) ) 
                {
                    if ( !( ct.isAssignableFrom( Long.TYPE ) ||
                            ct.isAssignableFrom( FunctionCall.classLong ) ) ) 
                    {
                        if ( !( ct.isAssignableFrom( Integer.TYPE ) ||
                                ct.isAssignableFrom( FunctionCall.classInteger ) ) ) 
                        {
                            if ( !( ct.isAssignableFrom( Short.TYPE ) ||
                                    ct.isAssignableFrom( FunctionCall.classShort ) ) ) 
                            {
                                if ( !( ct.isAssignableFrom( Byte.TYPE ) ||
                                        ct.isAssignableFrom( FunctionCall.classByte ) ) ) 
                                {
                                    if ( ct.isAssignableFrom( FunctionCall.classBigDecimal ) )
                                    {
                                        caster = new toBigDecimal();
                                    }
                                    else if ( ct.isAssignableFrom
                                              ( FunctionCall.classBigInteger ) ) 
                                    {
                                        caster = new toBigInteger();
                                    }
                                    else // not an expected Number...
                                    {
                                        // A Number type outside this list, such as AtomicInteger,
                                        // or a primitive such as char, ends here, and setupArgs
                                        // reports it as a wrong parameter type.
                                        throw 
                                            new IllegalArgumentException();
                                    }
                                }
                                else // must be Byte
                                {
                                    caster = new toByte();
                                }
                            }
                            else // must be Short
                            {
                                caster = new toShort();
                            }
                        }
                        else // must be Integer
                        {
                            caster = new toInteger();
                        }
                    }
                    else // must be Long
                    {
                        caster = new toLong();
                    }
                }
                else // must be Float
                {
                    caster = new toFloat();
                }
            }
            else // must be Double
            {
                caster = new toDouble();
            }
        }
        
        public Number cast( double value )
        {
            return caster.cast( value );
        }
        

        /**
         * Delegate chosen once in the constructor; cast only forwards to it.
         */
        protected DoubleCaster caster;

        private static class toDouble
            implements DoubleCaster
        {
            public Number cast( double value )
            {
                return new Double( value );
            }
        }

        private static class toFloat
            implements DoubleCaster
        {
            public Number cast( double value )
            {
                return new Float( ( float ) value );
            }
        }

        private static class toLong
            implements DoubleCaster
        {
            public Number cast( double value )
            {
                // Java narrowing truncates toward zero, clamps out-of-range values to the type's
                // bounds and turns NaN into 0; toInteger below behaves the same way.
                return new Long( ( long ) value );
            }
        }

        private static class toInteger
            implements DoubleCaster
        {
            public Number cast( double value )
            {
                return new Integer( ( int ) value );
            }
        }

        private static class toShort
            implements DoubleCaster
        {
            public Number cast( double value )
            {
                // The double is first narrowed to int and then wrapped to 16 bits, e.g. 70000.0
                // becomes 4464.
                return new Short( ( short ) value );
            }
        }

        private static class toByte
            implements DoubleCaster
        {
            public Number cast( double value )
            {
                // Narrowing goes through int and then wraps to 8 bits, e.g. 300.0 becomes 44.
                return new Byte( ( byte ) value );
            }
        }

        private static class toBigDecimal
            implements DoubleCaster 
        {
            public Number cast( double value )
            {
                // BigDecimal(double) keeps the exact binary value, so 0.1 yields a long decimal
                // expansion rather than exactly 0.1.
                return new BigDecimal( value );
            }
        }

        private static class toBigInteger
            implements DoubleCaster 
        {
            public Number cast( double value )
            {
                // toBigInteger drops the fraction, e.g. 2.9 gives 2 and -2.9 gives -2.
                return( ( new BigDecimal( value ) ).toBigInteger() );
            }
        }

    }
    

    /**
     * Maps an evaluated XPath number to the Number subtype a parameter needs.
     */
    protected interface DoubleCaster
    {
        public Number cast( double value );
    }


    /**
     * Shared empty array used by evaluate when the call has no arguments.
     */
    private ExpressionValue[] nullArgs = new ExpressionValue[ 0 ];

    private Function function;
    private ArgumentList args;
    /**
     * Conversion code per frame slot, written by setupArgs and read by frameArguments.
     */
    private int[] argType; 
    /**
     * Reused on every evaluate call and passed directly to Function.invoke; ExpressionValue slots
     * keep their preallocated instance between calls.
     */
    private Object[] argFrame;
    private DoubleCaster[] argCaster;
    /**
     * Set by setupArgs when the first two required types are exactly Node and ExpressionContext.
     */
    boolean passContext = false;

    /**
     * Class objects looked up by name for the assignability tests in argConversion and
     * NumberCaster.
     */
    private static final
        Class interfaceExpressionValue = 
	XPathUtil.doGetClass( "com.novell.xml.xpath.ExpressionValue" );
    
    private static final
        Class classString = 
	XPathUtil.doGetClass( "java.lang.String" );

    private static final
        Class classNumber = 
	XPathUtil.doGetClass( "java.lang.Number" );

    private static final
        Class classBigDecimal = 
	XPathUtil.doGetClass( "java.math.BigDecimal" );

    private static final
        Class classBigInteger = 
	XPathUtil.doGetClass( "java.math.BigInteger" );

    private static final
        Class classDouble = 
	XPathUtil.doGetClass( "java.lang.Double" );

    private static final
        Class classFloat = 
	XPathUtil.doGetClass( "java.lang.Float" );

    private static final
        Class classLong = 
	XPathUtil.doGetClass( "java.lang.Long" );

    private static final
        Class classInteger = 
	XPathUtil.doGetClass( "java.lang.Integer" );

    private static final
        Class classShort = 
	XPathUtil.doGetClass( "java.lang.Short" );

    private static final
        Class classByte = 
	XPathUtil.doGetClass( "java.lang.Byte" );

    private static final
        Class classBoolean = 
	XPathUtil.doGetClass( "java.lang.Boolean" );

    /**
     * Conversion codes stored in argType.
     */
    private static final
        int TYPE_CORRECT = 0;
    
    private static final
        int TYPE_EXPRESSION_VALUE = 1;
    
    private static final
        int TYPE_BOOLEAN = 2;
    
    private static final
        int TYPE_NUMBER = 3;
    
    private static final
        int TYPE_STRING = 4;
    
    private static final
        int TYPE_NATIVE = 5;
}
