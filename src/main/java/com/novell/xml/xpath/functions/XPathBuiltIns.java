package com.novell.xml.xpath.functions;

import com.novell.xml.xpath.FunctionLibrary;

/**
 * A utility to add all the built-in functions to a function library.
 */

public final class XPathBuiltIns {
    /**
     * Add all core function definitions to the specified library
     */
    public static final void addBuiltIns(FunctionLibrary lib) {
        // node set functions
        lib.addFunction(new xpathLast());
        // Each function object is added to the given library, so calling this twice adds every
        // function twice.
        lib.addFunction(new xpathPosition());
        lib.addFunction(new xpathCount());
        lib.addFunction(new xpathId());
        lib.addFunction(new xpathLocalName());
        lib.addFunction(new xpathNamespaceUri());
        lib.addFunction(new xpathName());
        // string functions
        lib.addFunction(new xpathString());
        lib.addFunction(new xpathConcat());
        lib.addFunction(new xpathStartsWith());
        lib.addFunction(new xpathContains());
        lib.addFunction(new xpathSubstringBefore());
        lib.addFunction(new xpathSubstringAfter());
        lib.addFunction(new xpathSubstring());
        lib.addFunction(new xpathStringLength());
        lib.addFunction(new xpathNormalizeSpace());
        lib.addFunction(new xpathTranslate());
        // boolean functions
        lib.addFunction(new xpathBoolean());
        lib.addFunction(new xpathNot());
        lib.addFunction(new xpathTrue());
        lib.addFunction(new xpathFalse());
        lib.addFunction(new xpathLang());
        // number functions
        lib.addFunction(new xpathNumber());
        lib.addFunction(new xpathSum());
        lib.addFunction(new xpathFloor());
        lib.addFunction(new xpathCeiling());
        lib.addFunction(new xpathRound());
    }

    // no public instance constructor
    private XPathBuiltIns() {
    }
}
