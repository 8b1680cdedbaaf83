/*
 * Runs the child templates against the unchanged context node and output, after first writing a
 * "fallback" trace entry; dump prints the label and then the children one level deeper.
 */
package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class FallbackTemplatesTemplate extends TemplateCollection
{
    public FallbackTemplatesTemplate( Template[] implementedTemplates, Node namespaceContext )
    {
        super( implementedTemplates, namespaceContext );
    }

    public void instantiate( ProcessingEnv env, Node context, ResultHandler output ) throws XSLException
    {
        Trace.traceTemplate( "fallback" );
        instantiateTemplates( env, context, output );
    }

    public void dump( PrintWriter writer, int indentLevel )
    {
        Util.indent( writer, indentLevel );
        writer.println( "fallback" );
        // The children are printed at indentLevel+1 so that they nest under the "fallback" label.
        super.dump( writer, indentLevel+1 );
    }
}
