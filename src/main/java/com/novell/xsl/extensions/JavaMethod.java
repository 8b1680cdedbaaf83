package com.novell.xsl.extensions;

import com.novell.xml.xpath.ArgumentList;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathParserException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
* Handles both static and non-static Methods.
*/
public class JavaMethod extends JavaMember {

    /**
    * Constructor.
    * @param signature the signature of this Member.
    */
    public JavaMethod(FunctionSignature signature, Method[] methods, Class clazz) {
        super( signature );
        this.methods = methods;
        _class = clazz;
    }

    /**
    * Return a FunctionCall object which can be evaluated.
    * @param args the arguments to be passed to the function.
    * @return the Function which is the evaluation engine for an extension element.
    * @throws XPathParserException if there is an error.
    */
    public Function getInstance(ArgumentList args) throws XPathParserException {
        List functionList = new ArrayList();

        //
        //  Check the number and types of arguments
        //
        int i, j;
        Class[] fArgTypes;
        // Read once up front, but only used by the non-static check after args.count() >= 1 has
        // been confirmed.
        Expression firstArg = args.getArgument(0);
        for (i=0; i<methods.length; i++) {
            int fArgCount = 0;
            fArgTypes = (Class[])methods[i].getParameterTypes();

            if (!Modifier.isStatic(methods[i].getModifiers())) {
                //
                //  Non-static Methods MUST either be called from a context node
                //  which is an instance of the native Java Class to which it belongs,
                //  or explicitly have the node or return value passed in the argument list.
                //
                if (args.count() < 1 || weightParam(methods[i].getDeclaringClass(), firstArg) < 0)
                    continue;
                // The first argument is the receiver and does not count toward the declared
                // parameters. For example, a non-static foo(int) matches a call with two
                // arguments.
                fArgCount = 1;
            }

            if (args.count() - fArgCount != fArgTypes.length)
                continue;
            functionList.add(methods[i]);
        }

        // A single candidate that matches by arity is returned without weighing its argument
        // types.
        if (functionList.size() == 1)
            return new JavaMethodInstance(getSignature(), (Method)functionList.get(0));
        else {
            if (functionList.size() > 1) {
                // Starting at MIN_VALUE makes the first candidate the leader even when its rank is
                // negative.
                int bestRank = Integer.MIN_VALUE;
                int rank, bestFunc = 0;
                boolean ambiguous = false;
                for (i=0; i<functionList.size(); i++) {
                    fArgTypes = (Class[])((Method)functionList.get(i)).getParameterTypes();

                    boolean isStatic = Modifier.isStatic(((Method)functionList.get(i)).getModifiers());
                    // Parameters are weighed from argument 1 for non-statics, skipping the
                    // receiver.
                    rank = isStatic ? 0 : 2;    //Non-statics get 2 for free
                    int offset = isStatic ? 0 : 1;

                    for (j=0; j<fArgTypes.length; j++)
                        rank += weightParam(fArgTypes[j], args.getArgument(j + offset));
                    if (rank > bestRank) {
                        //
                        //  New highest position
                        //
                        bestRank = rank;
                        bestFunc = i;
                        // A new leader clears any ambiguity left by earlier ties at a lower rank.
                        ambiguous = false;
                    } else if (rank == bestRank) {
                        //
                        //  If it is the same, make sure that it isn't actually
                        //  the same method as the one before (due to methods
                        //  which are available on super classes, but are overridden by a more
                        //  local method).
                        //
                        if (!methodsEqual((Method)functionList.get(bestFunc), (Method)functionList.get(i)))
                            ambiguous = true;
                    }
                }

                // A tie is checked only against the current leader. methodsEqual ignores the
                // declaring class, so an overriding method and the one it overrides never count as
                // ambiguous.
                if (ambiguous)
                    return new BadFunction(ExtensionException.constructMessage("ee2", new String[]{getSignature().getName().getQName() + "(" + args.toString() + ")"}));
                else {
                    //
                    //  Return the most derived version of the function.
                    //
                    Method m = getMostDerivedMethod((Method)functionList.get(bestFunc));
                    // Null when _class has no public method with this name and these parameter
                    // types.
                    if (m == null)
                        return new BadFunction(ExtensionException.constructMessage("ee3", new String[]{getSignature().getName().getQName() + "(" + args.toString() + ")"}));
                    else
                        return new JavaMethodInstance(getSignature(), m);
                }
            }
            else
                return new BadFunction(ExtensionException.constructMessage("ee3", new String[]{getSignature().getName().getQName() + "(" + args.toString() + ")"}));
        }
    }

    /**
    * Determine if one method signature is equal to another
    * @param m1 the first method
    * @param m2 the second method
    * @return true, if they are equal.
    */
    protected static boolean methodsEqual(Method m1, Method m2) {
        // Only parameter type names are compared; the method names, return types and declaring
        // classes are not.
        Class[] m1Args = m1.getParameterTypes();
        Class[] m2Args = m2.getParameterTypes();
        if (m1Args.length != m2Args.length)
            return false;

        for (int i=0; i<m1Args.length; i++)
            if (!m1Args[i].getName().equals(m2Args[i].getName()))
                return false;
        return true;
    }

    /**
    * Return the most derived version of this method in terms of the _class.
    * @param method the method desired.
    * @return the method which satisfies the search criteria.
    */
    protected Method getMostDerivedMethod(Method method) throws XPathParserException {
        try {
            // getMethod sees public methods only, including inherited ones, resolved from _class.
            // This is how the most local override is found.
            return _class.getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
    * All the methods which meet the search criteria.
    */
    private Method[] methods;

    /**
    * The root class (giving scope to non-static methods)
    */
    private Class _class;
}
