/*
 * Invokes one chosen constructor and turns the new object into an XPath value. The signature pairs
 * the constructor's parameter types with the value class that JavaInstance.getReturnType picks for
 * the declaring class. When that class is itself an ExpressionValue, the constructed object is
 * returned unchanged. Otherwise one wrapper instance is made here, and its class is instantiated
 * again on each call to wrap that call's result.
 */
package com.novell.xsl.extensions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathEvaluationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class JavaConstructorInstance extends JavaInstance
{

    public JavaConstructorInstance(FunctionSignature signature, Constructor constructor) {
        super(constructSignature(signature.getName(), constructor));
        this.constructor = constructor;

        //check if the class the constructor is in is really a sub class of expression type or not
        //if not, wrap it in a wrapper, which could be a sub class of expressiontype also
        Class returnWrapperClass = getReturnType(constructor.getDeclaringClass());
        try {
            if (returnWrapperClass != constructor.getDeclaringClass()) {
                // The wrapper class needs an accessible no-argument constructor; any failure here
                // becomes a RuntimeException carrying the original message.
                returnWrapper = (ExpressionValue)returnWrapperClass.newInstance();
                if (returnWrapper instanceof JavaObject) {
                	((JavaObject) returnWrapper).setWrappedType(constructor.getDeclaringClass());
                }
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }

        constructorClass = constructor.getDeclaringClass();
        // One argument array, sized to the required arguments, is reused by every call instead of
        // being allocated per call.
        frame = new Object[getSignature().getRequiredArgs().length];
    }

    public ExpressionValue invoke(Object[] cargs) throws XPathEvaluationException {
        String errorMessage = null;

        try {
            //extract all the foreign objects and cast the parameter list
            for (int i = 0; i < frame.length; i++) {
                // JavaObject arguments are unwrapped to the Java object they carry; other
                // arguments are passed as given.
                if (cargs[i] instanceof JavaObject) {
                    frame[i] = ((JavaObject)cargs[i]).getObject();
                }
                else {
                    frame[i] = cargs[i];
                }
            }

            Object result = constructor.newInstance(frame);
            if (returnWrapper != null) {
                // A fresh wrapper per call keeps results from sharing one object; for a JavaObject
                // it also records the constructed class as the wrapped type.
                ExpressionValue wrapper = (ExpressionValue)returnWrapper.getClass().newInstance();
                if (wrapper instanceof JavaObject) {
                	((JavaObject) wrapper).setWrappedType(constructorClass);
                }
	          wrapper.castFrom(result);
                return wrapper; //ExpressionType
            }
            else {
	          return (ExpressionValue) result;
            }
        }
        catch (InstantiationException ex) {
            errorMessage = ex.getMessage();
        }
        catch (InvocationTargetException ex) {
            // When the constructor itself throws, the message uses the underlying exception rather
            // than the reflective wrapper.
            errorMessage = ex.getTargetException().toString();
        }
        catch (IllegalAccessException ex) {
            errorMessage = ex.toString();
        }
        catch (IllegalArgumentException ex) {
            errorMessage = ex.toString();
        }

        // Every caught failure ends here as an evaluation error carrying the function's qualified
        // name and the collected error text.
        throw new XPathEvaluationException("ee2", new String[] {getSignature().getName().getQName(), errorMessage});
    }

    private Constructor constructor;
    private Object [] frame;
    private Class constructorClass;

    private static FunctionSignature constructSignature(ExpandedQName name, Constructor constructor) {

        Class returnType = getReturnType(constructor.getDeclaringClass());

        Class paramTypes [] = constructor.getParameterTypes();

        return new com.novell.xml.xpath.FunctionSignature(name, returnType, paramTypes);
    }
}
