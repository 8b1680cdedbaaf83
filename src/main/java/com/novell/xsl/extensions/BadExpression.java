/*
 * Takes the place of an expression whose construction already failed and was reported, and puts
 * off the failure until evaluation: every evaluate call throws an XPathEvaluationException
 * carrying the stored message.
 */
package com.novell.xsl.extensions;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Used internally to indicate that during expression construction
 * an error occured that was reported using <i>ProcessingEnv.reportErrror</i>.
 */

public class BadExpression implements Expression
{
    public BadExpression(String msg) {
        message = msg;
    }

    public ExpressionValue evaluate(Node context, ExpressionContext xpc)
         throws XPathEvaluationException
    {
        throw new XPathEvaluationException(message);
    }

    /**
     * Declared constant with a node-set result type; neither property changes the outcome, since
     * evaluate always throws.
     */
    public boolean isConstant() { return true; }

    public Class getResultType() { return NodeSet.getArgType(); }

    /**
     * There is nothing to register, as no state changes between evaluations.
     */
    public void registerForReset(XPathResetRegistrar registrar) {}

    public void dump(PrintWriter out, int indent) {
        Util.indent(out, indent);
        out.print("com.novell.xsl.extensions.Bad Expression: " + message);
    }

    private final String message;
}
