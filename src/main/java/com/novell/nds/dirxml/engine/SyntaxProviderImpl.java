/*
 * Answers SyntaxProvider lookups from SchemaCache: it returns the syntax ID of the named attribute
 * definition, or -1 when the cache has no definition for that name.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.engine.rules.util.SyntaxProvider;

import novell.jclient.JCAttributeDef;

public class SyntaxProviderImpl implements SyntaxProvider
{
    /** Returns the syntax id or -1 **/
    public int getSyntax(String name)
    {
        JCAttributeDef attributeDef = SchemaCache.getAttributeDef(name);
        if (attributeDef != null)
        {
            return attributeDef.getSyntax();
        }

        return -1;
    }
}
