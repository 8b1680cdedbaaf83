/*
 * Resolves an XPath variable by name on every evaluation instead of binding a value once. It looks
 * first in the local variables of the provider's current dynamic context, then in the static
 * context's global configuration values, and converts what it finds into an XPath value.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.gcv.GCValue;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathConversionException;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.extensions.JavaInstance;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class XPathVariable
	implements Expression {

    public XPathVariable(String name, RuleContextProvider provider) {
	this.name = name;
	this.provider = provider;
    }


    public void dump(PrintWriter out, int indentLevel) {
	Util.indent(out, indentLevel);
	out.println("variable");

	Util.indent(out, indentLevel + 1);
    	out.println("name: " + name);
    }


    public ExpressionValue evaluate(Node contextNode,
	    ExpressionContext expressionContext) {


	provider.getDynamicContext();
	Object object = provider.getDynamicContext().localVariables.get(name);

	// A global value is wrapped as a one-element String array, which the conversion branch below
	// then turns into an XPath value.
	if (object == null) {// See if this is a global variable
	    GCValue value =
		provider.getStaticContext().gcvDefs.getValue(name);
	    if (value != null) {
		object = new String[]{ value.getValue() };
	    }
	}
	// An unknown name yields an empty node-set rather than an error.
	if (object == null) {
	    return new NodeSet();	// empty nodeset
	}

	if (object instanceof ExpressionValue) {
	    return (ExpressionValue) object;
	} else if (object instanceof Node) {
	    NodeSet nodeSet = new NodeSet();
	    nodeSet.add((Node) object);
	    return nodeSet;
	} else {
	    // Other Java objects are converted through the result type that JavaInstance reports for
	    // their class: an instance is created reflectively and filled by castFrom, and any failure
	    // is thrown as an Error.
	    Class cls =
		JavaInstance.getReturnType(object.getClass());
	    try {
		ExpressionValue ev = (ExpressionValue) cls.newInstance();
		ev.castFrom(object);
		return ev;
	    } catch (XPathConversionException e) {
		throw new Error(e.getMessage());
	    } catch (IllegalAccessException e) {
		throw new Error(e.getMessage());
	    } catch (InstantiationException e) {
		throw new Error(e.getMessage());
	    }
	}
    }


    /**
     * The value can change between evaluations as the dynamic context changes, so it is never
     * treated as constant.
     */
    public boolean isConstant() {
	return false;
    }


    public void registerForReset(XPathResetRegistrar registrar) {
    }


    public Class getResultType() {
	return XPathUtil.doGetClass("com.novell.xml.xpath.ExpressionValue");
    }


    private String name;
    private RuleContextProvider provider;
}
