/*
 * Contract for every compiled XPath expression node: evaluate against a context node and
 * expression context, report whether the result is constant and its result class, register
 * resettable state, and dump itself as an indented tree.
 */
package com.novell.xml.xpath;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public interface Expression
{

    public abstract ExpressionValue evaluate(Node node, ExpressionContext expressioncontext)
        throws XPathEvaluationException;

    public abstract boolean isConstant();

    public abstract Class getResultType();

    public abstract void registerForReset(XPathResetRegistrar xpathresetregistrar);

    public abstract void dump(PrintWriter printwriter, int i);
}
