/*
 * Instantiates its child templates in order against the same node and handler, adding only a trace
 * entry and producing no output of its own.
 */
package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Fallback template. 
 *
 * this corresponds to the <fallback> element in a stylesheet,
 */

public class  FallbackTemplate extends TemplateCollection
{
    public FallbackTemplate(Template[] templates, Node nsContext)
    {
        super(templates, nsContext);
    }

    public void instantiate(ProcessingEnv env, Node node,
                            ResultHandler handler) throws XSLException
    {
        Trace.traceTemplate("fallback");
        instantiateTemplates(env, node, handler);
    }

    public void dump(PrintWriter out, int indent)
    {
        Util.indent(out, indent);
        out.println("fallback");
        // Children are dumped one level deeper than the fallback label.
        super.dump(out, indent+1);
    }
}
