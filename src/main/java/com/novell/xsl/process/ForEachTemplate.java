/*
 * Evaluates the select expression to a node set from the current context node and reorders that
 * set with the sort criteria when some are given. It then instantiates the child templates once
 * per node, with that node as the context. Before the loop it pushes a null current rule and saves
 * the expression-context state. Nested finally blocks undo both in reverse order, even when a
 * child throws. An XPath evaluation failure is passed to env.reportError as pe2 instead of
 * propagating from here.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.ContextNodeList;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ForEachTemplate extends TemplateCollection
{
    private final Expression select;
    private final SortCriteria sortCriteria;

    public ForEachTemplate( Expression select, Template[] implementedTemplates, SortCriteria sortCriteria,
                            Node nsContext )
    {
        super( implementedTemplates, nsContext );
        this.select = select;
        this.sortCriteria = sortCriteria;
    }

    public Expression getSelect()
    {
        return select;
    }

    public SortCriteria getSortCriteria()
    {
        return sortCriteria;
    }

    public void instantiate( ProcessingEnv env, Node context, ResultHandler output ) throws XSLException
    {
        Trace.traceTemplate( "for-each" );
        env.pushCurrentRule( null );   // null = no current template rule inside for-each

        try {
            // The state is saved because setContextNodeList below replaces the caller's context
            // node list; the inner finally restores it.
            env.getContext().pushState();

            try {
                ContextNodeList nl = env.getContext().evaluate( context, select ).getNodeSetValue();
                Trace.traceSelect( select, (ExpressionValue)nl );

                if( sortCriteria != null ) {
                    // The sorted list replaces the evaluated one, so both iteration order and the
                    // context node list follow the sort.
                    nl = sortCriteria.sort( env, context, nl );
                }

                // Expressions evaluated inside the child templates see the selected, possibly
                // sorted, list as their context node list.
                env.getContext().setContextNodeList( nl );

                // The loop uses first/next on the same list, so an empty node set produces no
                // output.
                for( Node n = nl.first(); n != null; n = nl.next() ) {
                    instantiateTemplates( env, n, output );
                }
            }
            catch( XPathEvaluationException e ) {
                env.reportError( getNamespaceContext(), "pe2", e.getMessage() );
            }
            finally {
                env.getContext().popState();
            }
        }
        finally {
            // This sits in the outer finally so that the null rule is popped even if pushState or
            // the evaluation fails.
            env.popCurrentRule();
        }
    }

    public void dump( PrintWriter writer, int indentLevel )
    {
        Util.indent( writer, indentLevel );
        writer.println( "for-each" );
        Util.indent( writer, indentLevel+1 );
        writer.println( "select" );
        select.dump( writer, indentLevel+2 );
        if( sortCriteria != null )
            sortCriteria.dump( writer, indentLevel+2 );
        super.dump( writer, indentLevel+1 );
    }
}
