/*
 * Evaluates the test expression against the context node and converts the result to a boolean. The
 * child templates run with the same context and output only when that boolean is true. An XPath
 * failure is passed to env.reportError as pe2, and no child is instantiated.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class IfTemplate extends TemplateCollection
{
    private final Expression test;

    public IfTemplate( Expression test, Template[] implementedTemplates, Node nsContext )
    {
        super( implementedTemplates, nsContext );
        this.test = test;
    }

    public Expression getTest()
    {
        return test;
    }

    public void instantiate( ProcessingEnv env, Node context, ResultHandler output ) throws XSLException
    {
        Trace.traceTemplate( "if" );

        try {
            // The test is evaluated on each instantiation, so its result can differ from one
            // context node to the next.
            if( env.getContext().evaluate( context, test ).getBooleanValue() ) {
                instantiateTemplates( env, context, output );
            }
        }
        catch( XPathEvaluationException e ) {
            env.reportError( getNamespaceContext(), "pe2", e.getMessage() );
        }
    }

    public void dump( PrintWriter writer, int indentLevel )
    {
        Util.indent( writer, indentLevel );
        writer.println( "if" );
        // The test expression and then the children are printed one level deeper than the "if"
        // label.
        test.dump( writer, indentLevel+1 );
        super.dump( writer, indentLevel+1 );
    }
}
