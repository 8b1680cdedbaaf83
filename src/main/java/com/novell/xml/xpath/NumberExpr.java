/*
 * Base for binary arithmetic expressions that reports NumberValue's class as the result type for
 * its subclasses.
 */
package com.novell.xml.xpath;

public abstract class NumberExpr
    extends BinaryExpr
    implements Expression
{
    public NumberExpr(Expression lhs, Expression rhs) {
        super(lhs, rhs);
    }

    public Class getResultType() { return NumberValue.getArgType(); }
}
