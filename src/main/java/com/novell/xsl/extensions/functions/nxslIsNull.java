package com.novell.xsl.extensions.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.extensions.JavaObject;

/**
 * <code>nxslIsNull</code> implements the nxsl:is-null() extension function
 * for Java objects.  It returns a boolean value telling whether or not
 * the Java object is null.
 * <p>
 * The function description and argument is:
 * <p>
 * <code>is-null(</code><i>jobj</i><code>)</code>
 * <blockquote>
 * 	<table cellspacing=5>
 *		<tr>
 *		<td valign=top><i>jobj</i>:</td>
 *		<td>the Java object to be tested</td>
 *		</tr>
 * 	</table>
 * </blockquote>
 *
 * @exclude
 */
public class nxslIsNull extends Function
{

    /**
     * Create the function.
     */
    public nxslIsNull()
    {
        super(createSignature());
    }

    /**
     * Invoke the function.
     */
    public ExpressionValue invoke(Object[] args)
        throws XPathEvaluationException
    {
	try {

	    // An argument that is not a JavaObject throws ClassCastException and is reported as a type
	    // error, not as false.
	    JavaObject jobj = (JavaObject)args[0];
	    Object o = jobj.getObject();
	    // True only when the wrapped Java reference is null; the wrapper itself must be non-null.
	    return new BooleanValue(o == null);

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
        return "is-null";
    }

    /**
     * Create the function signature.
     */
    private static FunctionSignature createSignature()
    {
        // Takes exactly one JavaObject argument and returns a boolean.
        Class[] requiredArgTypes = new Class[] { JavaObject.getArgType() };
        return new FunctionSignature(
            new ExpandedQName(Stylesheet.NXSL_NAMESPACE, "is-null"),
            BooleanValue.getArgType(), requiredArgTypes);
    }
}
