package com.novell.xsl.extensions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathConversionException;
import com.novell.xml.xpath.XPathEvaluationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
* A Function designed to execute a Java Method.
*/
public class JavaMethodInstance extends JavaInstance {

    /**
    * Constructor accepting a signature object.
    * @param signature the signature found for the instance.
    * @param method the Method being wrapped.
    */
    public JavaMethodInstance(FunctionSignature signature, Method method) {
        // The signature is rebuilt from the method itself, so a non-static method gains its
        // declaring class as a leading argument.
        super( constructSignature(signature.getName(), method));
        this.method = method;
        methodClass = method.getDeclaringClass();
        // This decides below whether frame leaves out the receiver slot held in args[0].
        isStatic = Modifier.isStatic(method.getModifiers());

        //
        //  Create the array placed on all calls to Method.invoke();
        //
        if (!isStatic)
            frame = new Object[getSignature().getRequiredArgs().length - 1];
        else
            frame = new Object[getSignature().getRequiredArgs().length];

        //
        //  Construct the returnWrapper.
        //
        Class clazz = getReturnType(method.getReturnType());
        try {
            // A wrapper is built only when getReturnType maps the Java return type to a different
            // class. Otherwise the result is cast to ExpressionValue directly in invoke.
            if ( clazz != method.getReturnType()) {
                // This needs a public no-argument constructor. Each invoke returns a fresh
                // instance of the same class.
                returnWrapper = (ExpressionValue)clazz.newInstance();
                // The wrapper keeps the declared return type, so getWrappedType can report it
                // while the wrapper holds null.
                if ( returnWrapper instanceof JavaObject )
                    ((JavaObject)returnWrapper).setWrappedType(method.getReturnType());
            }
        } catch (Exception e) {
            // Only the message is kept; the original exception is not attached.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
    * Invoke the method.
    * @param args the arguments to pass to the method.
    * @return the ExpressionValue from this invocation.
    * @throws XPathEvaluationException if there is an error invoking the function.
    */
    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        Object ret;
        String msg;
        try {
            if (!isStatic) {

                // The args entry for frame[i] is args[i+1], because args[0] is the receiver.
                // JavaObject arguments are unwrapped to their content; all other values pass
                // through unchanged.
                for (int i=0; i<frame.length; i++)
                    if ( args[i+1] != null && args[i+1] instanceof JavaObject )
                        frame[i] = ((JavaObject)args[i+1]).getObject();
                    else
                        frame[i] = args[i+1];

                // The receiver may be the object itself or a JavaObject holding it. Anything else,
                // including null, fails with vce6.
                if (args[0] != null && methodClass.isInstance(args[0]))
                    ret = method.invoke(args[0], frame);
                else if ( args[0] != null && args[0] instanceof JavaObject && methodClass.isInstance(((JavaObject)args[0]).getObject()))
                    ret = method.invoke(((JavaObject)args[0]).getObject(), frame);
                else
                    throw new XPathConversionException("vce6", new String[]{
                        args[0] == null ? null : (args[0] instanceof JavaObject ? (((JavaObject)args[0]).getObject() == null ? null : ((JavaObject)args[0]).getObject().getClass().getName()) : args[0].getClass().getName()),
                        methodClass.getName()});

            } else {
                for (int i=0; i<frame.length; i++)
                    if ( args[i] != null && args[i] instanceof JavaObject )
                        frame[i] = ((JavaObject)args[i]).getObject();
                    else
                        frame[i] = args[i];
                ret = method.invoke(null, frame);
            }
        } catch (InvocationTargetException e) {
            // This reports the exception the method itself threw, not the reflection wrapper
            // around it.
            msg = e.getTargetException().toString();
            throw new XPathEvaluationException("ee2", new String[]{getSignature().getName().getQName(), msg});
        } catch (IllegalAccessException e) {
            msg = e.toString();
            throw new XPathEvaluationException("ee2", new String[]{getSignature().getName().getQName(), msg});
        } catch (IllegalArgumentException e) {
            msg = e.toString();
            throw new XPathEvaluationException("ee2", new String[]{getSignature().getName().getQName(), msg});
        }

        //
        //  It has been established that the return type is an ExpressionValue
        //  (or a wrapper was created around it)
        //
        if (returnWrapper != null) {
            ExpressionValue result;
            try {
                result = (ExpressionValue)returnWrapper.getClass().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
            if ( result instanceof JavaObject )
                ((JavaObject)result).setWrappedType(method.getReturnType());
            result.castFrom(ret);
            return result;
        } else
            return (ExpressionValue)ret;
    }

    /** Construct a FunctionSignature for the given method.
    * @param name the name to construct the signature from
    * @param method the method to construct the signature from
    */
    private static FunctionSignature constructSignature(ExpandedQName name, Method method) {
        Class clazz;
        Class[] paramTypes;
        clazz = getReturnType(method.getReturnType());
        paramTypes = method.getParameterTypes();
        boolean isStatic = Modifier.isStatic(method.getModifiers());
        // For example, non-static foo(int, String) gives (declaringClass, int, String), while a
        // static method keeps just (int, String).
        Class[] argTypes = new Class[paramTypes.length + ((isStatic) ? 0 : 1)];
        if (!isStatic) {
            argTypes[0] = method.getDeclaringClass(); // for non-static methods, this is the hidden (context) argument
            int i;
            for (i=1; i<argTypes.length; i++)
                argTypes[i] = paramTypes[i-1];
        } else {
            for (int i=0; i<argTypes.length; i++)
                argTypes[i] = paramTypes[i];
        }
        return new FunctionSignature(name, clazz, argTypes);
    }

    /**
    * A reflected method object.
    */
    private Method method;

    /**
    * The class to which this Method belongs.
    */
    private Class methodClass;

    /**
    * A cache of whether or not the function is static.
    */
    private boolean isStatic;

    /** An object array passed to Method.invoke().  Internally cached,
     * so this class is not thread safe.
     */
    private Object[] frame;
}
