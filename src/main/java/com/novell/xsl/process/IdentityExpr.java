/*
 * Implements the XPath step self::node() as an expression: evaluate returns a new node set that
 * holds only the context node. It reports itself as not constant, because its result depends on
 * the context node. It registers nothing for reset, since it keeps no cached state.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class IdentityExpr implements Expression
{
    public String toString() { return "self::node()"; }

    public ExpressionValue evaluate( Node context, ExpressionContext ec ) throws XPathEvaluationException
    {
        NodeSet result = new NodeSet();
        result.add( context );
        return result;
    }

    public boolean isConstant() { return false; }

    public Class getResultType() { return NodeSet.getArgType(); }

    public void registerForReset( XPathResetRegistrar registry ) { }

    public void dump( PrintWriter writer, int indentLevel )
    {
        XPathUtil.dump( this, writer, indentLevel );
    }
}
