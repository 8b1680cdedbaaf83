/*
 * Implements an EXSLT common-namespace function that reports the XPath value type of its single
 * argument as a string. The constructor builds the signature once: one ExpressionValue argument
 * and a string result. invoke classifies the value with an instanceof chain and wraps the chosen
 * name in a StringValue.
 */
package com.novell.xsl.extensions.exslt;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.process.ResultTreeFragment;

/**
 * <code>exslObjectType</code> implements the EXSLT 'object-type(object)'
 * extension function.  It determines the type of the object which is
 * returned as a string.
 *
 * @exclude
 */
public class exslObjectType extends Function
{

    public exslObjectType()
    {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args)
        throws XPathEvaluationException
    {
     // A non-ExpressionValue argument fails the cast and is rethrown with code pe11. An empty
     // argument array is rethrown with code pe9.
     try {
          ExpressionValue value = (ExpressionValue)args[0];
          String type;

          // The first matching test wins, so the order of these checks decides the result for any
          // value that matches more than one type. A value that matches none of them reports
          // external.
          if (value instanceof ResultTreeFragment)
              type = "RTF";
          else if (value instanceof NodeSet)
              type = "node-set";
          else if (value instanceof StringValue)
              type = "string";
          else if (value instanceof NumberValue)
              type = "number";
          else if (value instanceof BooleanValue)
              type = "boolean";
          else
              type = "external";

          return new StringValue(type);
      }
     catch (ClassCastException e) {
         throw new XPathEvaluationException("pe11");
      }
     catch (ArrayIndexOutOfBoundsException e) {
         throw new XPathEvaluationException("pe9");
      }
    }

    public String toString()
    {
        return "object-type";
    }


    protected static FunctionSignature createSignature()
    {
        try
        {
            // The argument type is resolved by name at run time. If it cannot be found, the
            // signature cannot be built, so the failure becomes an Error rather than a checked
            // exception.
            Class[] requiredArgTypes = new Class[] { Class.forName("com.novell.xml.xpath.ExpressionValue") };
            return new FunctionSignature(
                new ExpandedQName(ExsltFunctions.EXSL_COMMON_NAMESPACE, "object-type"),
                StringValue.getArgType(), requiredArgTypes);
        }
        catch (ClassNotFoundException e)
        {
            throw new Error(e.getLocalizedMessage());
        }
    }
}
