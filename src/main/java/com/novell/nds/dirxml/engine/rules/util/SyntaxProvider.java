package com.novell.nds.dirxml.engine.rules.util;

/**
 * Tells the rule upgrade the directory syntax of an attribute.
 */
public interface SyntaxProvider
{
    /**
     * @param attrName the directory name of the attribute
     * @return the syntax id of the attribute, or -1 if the attribute is unknown
     */
    public int getSyntax(String attrName);
}
