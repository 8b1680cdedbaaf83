/*
 * Adds the nxsl is-null and node-set functions, both in the NXSL namespace, to a FunctionLibrary
 * that the caller supplies.
 */
package com.novell.xsl.extensions.functions;

import com.novell.xml.xpath.FunctionLibrary;

/**
 * Builtin nxsl functions.
 *
 * @exclude
 */
public final class NxslBuiltIns
{
    public static final void addBuiltIns(FunctionLibrary library)
    {
	library.addFunction(new nxslIsNull());
	library.addFunction(new nxslNodeSet());
    }

    // Prevent instantiation
    private NxslBuiltIns()
    {
    }

}
