/*
 * Base for two-operand expressions: it holds the left and right operands, is constant only when
 * both are, and passes reset registration down to both so any nested state gets registered.
 */
package com.novell.xml.xpath;

import java.io.PrintWriter;

public abstract class BinaryExpr
    implements Expression
{

    protected BinaryExpr(Expression lhs, Expression rhs)
    {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public boolean isConstant()
    {
        return lhs.isConstant() && rhs.isConstant();
    }

    public void registerForReset(XPathResetRegistrar r)
    {
        lhs.registerForReset(r);
        rhs.registerForReset(r);
    }

    public void dump(PrintWriter out, int indent)
    {
        XPathUtil.dump(this, out, indent);
    }

    protected Expression lhs;
    protected Expression rhs;
}
