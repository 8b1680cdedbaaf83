/*
 * Renders the child templates into a separate result fragment instead of the real output and
 * passes the fragment's root to the environment's message handler. When terminate is set, it then
 * throws an XSLException built from message pe11. The message is delivered before the throw, so it
 * is reported even when processing stops.
 */
package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.FragmentHandler;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class MessageTemplate extends TemplateCollection
{
    boolean terminate;

    public MessageTemplate( Template[] implementedTemplates, boolean terminate, Node nsContext )
    {
        super( implementedTemplates, nsContext );
        this.terminate = terminate;
    }

    public void instantiate( ProcessingEnv env, Node context, ResultHandler output ) throws XSLException
    {
        Trace.traceTemplate( "message" );

        // The children write to this fragment handler, so nothing reaches the caller's output.
        FragmentHandler fh = new FragmentHandler( env.getNodeFactory() );
        instantiateTemplates( env, context, fh );
        ResultTreeFragment messagefragment = new ResultTreeFragment( fh.getFragment() );

        env.getMessageHandler().message( messagefragment.getRoot() );

        // terminate="yes" stops processing after the message is reported
        if (terminate) {
            throw new XSLException(ProcessException.constructMessage( "pe11", null ));
        }
    }

    public void dump( PrintWriter writer, int indentLevel )
    {
        Util.indent( writer, indentLevel );
        writer.println( "message" );
        super.dump( writer, indentLevel+1 );
    }
}
