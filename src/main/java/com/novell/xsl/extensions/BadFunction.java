/*
 * A function that fails when called: invoke always throws an XPathEvaluationException with the
 * message given at construction, so a lookup can return a function object for an unresolved name
 * and put off the error until evaluation.
 */
package com.novell.xsl.extensions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathEvaluationException;

public class BadFunction extends Function
{
    public BadFunction(String message) {
        super(signature);
        this.message = message;
    }

    public ExpressionValue invoke(Object args[]) throws XPathEvaluationException {
        throw new XPathEvaluationException(message);
    }

    /**
     * Builds the last parameter-type array for the shared signature: sixteen entries, each
     * java.lang.Object. A ClassNotFoundException is turned into an Error.
     */
    private static Class [] bogusParms() {
           Class objectType = null;
           try {
               objectType = Class.forName("java.lang.Object");
           } catch (ClassNotFoundException e){
               throw new Error(e.getMessage());
           }

           Class bogusList [] = new Class[16];
           for (int i = 0; i < bogusList.length; i++) bogusList[i] = objectType;
           return bogusList;
       }

    private final String message;
    /**
     * Every instance shares this one signature with a void result; only the message differs
     * between instances.
     */
    private static final FunctionSignature signature = new FunctionSignature(
                                                  new ExpandedQName("", ""),
                                                  void.class,
                                                  new Class[] {},
                                                  bogusParms());
}
