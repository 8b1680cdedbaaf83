/*
 * Resolves variable names to expressions while a stylesheet is parsed. It keeps one map of
 * top-level bindings and one of bindings local to the template being parsed, and lookups try the
 * template map first. A name found in neither map gets a placeholder stored as a global;
 * bindTopLevelVariable later completes it, so references may come before declarations. The
 * template map can be saved and restored with push and pop, and a map on top of the stack is
 * copied before it is written.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xsl.process.VariablePlaceholder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ParserVariables implements VariableBindings
{
    public Expression getVariable( ExpandedQName name )
    {
        Expression expr;

        // Template bindings shadow globals of the same name.
        if( templateVariables != null )
        {
            expr = (Expression)templateVariables.get( name );
            if( expr != null )
                return expr;
        }
        
        ensureGlobals();

        expr = (Expression)globalVariables.get( name );
        if( expr != null )
            return expr;

        // The placeholder is stored so that later lookups of the same name share it and a later
        // top-level binding can fill it in.
        VariablePlaceholder placeholder = new VariablePlaceholder( name );
        globalVariables.put( name, placeholder );

        return placeholder;
    }

    public void bindTopLevelVariable( ExpandedQName name, Expression expr )
    {
        ensureGlobals();

        Expression placeholder = (Expression)globalVariables.get( name );

        // Filling the placeholder lets expressions that already hold it see the real binding; the
        // map entry is then replaced by the expression itself.
        if( placeholder != null && placeholder instanceof VariablePlaceholder )
            ((VariablePlaceholder)placeholder).setVariable( expr );

        globalVariables.put( name, expr );
    }


    public void bindTemplateVariable( ExpandedQName name, Expression expr )
    {
        // After pushTemplateVariables, the current map and the top of the stack are the same
        // object, so the first bind afterwards copies it; a later pop then restores the map as it
        // was at the push.
        if( templateVariables == null )
        {
            templateVariables = new HashMap();
        }
        else if( stack != null && !stack.empty() && templateVariables == stack.peek() )
        {
            // Must not modify the one on the top of the stack, make a new one
            templateVariables = new HashMap( templateVariables );
        }

        templateVariables.put( name, expr );
    }

    public boolean haveTemplateVariable( ExpandedQName name )
    {
        return (templateVariables != null && templateVariables.containsKey( name ));
    }

    public void resetTemplateVariables()
    {
        if( templateVariables != null )
            templateVariables.clear();
    }

    public void pushTemplateVariables()
    {
        if( stack == null )
            stack = new Stack();

        // Pushes the reference, not a copy; a null map is pushed as null and restored as null by
        // pop.
        stack.push( templateVariables );
    }

    public void popTemplateVariables()
    {
        // Popping an empty or absent stack leaves the current map unchanged.
        if( stack != null && !stack.empty() )
        {
            templateVariables = (Map)stack.pop();
        }
    }

    public Collection getTemplateVariables()
    {
        // Null until the first template binding; otherwise a live view of the map's values.
        return ( templateVariables != null ) ? templateVariables.values() : null;
    }

    public Collection getTopLevelVariables()
    {
        return ( globalVariables != null ) ? globalVariables.values() : null;
    }

    private void ensureGlobals()
    {
        if( globalVariables == null )
            globalVariables = new HashMap();
    }

    private Map globalVariables = null;
    private Map templateVariables = null;
    private Stack stack = null;
}
