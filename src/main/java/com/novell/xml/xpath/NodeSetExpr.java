/*
 * Base for expressions that yield node sets: their results are never treated as constant, they
 * report NodeSet's class as the result type, and they need no reset registration.
 */
package com.novell.xml.xpath;

import java.io.PrintWriter;

public abstract class NodeSetExpr implements Expression {

    public boolean isConstant() {
        return false;
    }

    public Class getResultType() {
        return NodeSet.getArgType();
    }

    public void registerForReset(XPathResetRegistrar reg) {
    }

    public void dump(PrintWriter writer, int indentLevel) {
        XPathUtil.dump(this, writer, indentLevel);
    }

}
