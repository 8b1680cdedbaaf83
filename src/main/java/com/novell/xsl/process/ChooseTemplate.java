/*
 * Implements a choose: each when branch is tested in order against the current node, and the first
 * one whose test is true is instantiated while the rest are skipped. The otherwise branch runs
 * only if no test succeeded. The context state is pushed before any test and popped in a finally
 * block, so the namespace context set for each branch does not leak to the caller.
 */
package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ChooseTemplate extends TemplateCollection
{
    public ChooseTemplate(WhenTemplate[] templates, OtherwiseTemplate other,
                          Node nsContext)
    {
        super(templates, nsContext);
        otherwiseTemplate = other;
    }

    public OtherwiseTemplate getOtherwiseTemplate()
    {
        return otherwiseTemplate;
    }

    public void instantiate(ProcessingEnv env, Node node,
                            ResultHandler handler) throws XSLException
    {
        Trace.traceTemplate("choose");

        // manage currently_processed and other context vars
        env.getContext().pushState();
        try
        {
            Template[] templates = getTemplates();

            for (int i = 0; i < templates.length; i++)
            {
                WhenTemplate when = (WhenTemplate) templates[i];

                // Null slots in the array are skipped, so the array may contain gaps.
                if (when == null)
                    continue;

                // The test runs with this branch's own namespace context, so prefixes in its
                // expression resolve as declared where that when element appears.
                env.getContext().
                    setNamespaceContext(when.getNamespaceContext());

                if ((when != null) && when.isTrue(node, env))
                {
                    templates[i].instantiate(env, node, handler);
                    // Returning here still runs the finally block, so the state is popped even
                    // when a branch matched.
                    return;
                }
            }

            if (otherwiseTemplate != null)
            {
                env.getContext().
                    setNamespaceContext(otherwiseTemplate.getNamespaceContext());
                otherwiseTemplate.instantiate(env, node, handler);
            }
        }
        finally 
        {
            // manage currently_processed and other context vars
            env.getContext().popState();
        }

    }

    public void dump(PrintWriter out, int indent)
    {
        Util.indent(out, indent);
        out.println("choose");
        super.dump(out, indent + 1);
        if (otherwiseTemplate != null)
        {
            otherwiseTemplate.dump(out, indent+1);
        }
    }

    private final OtherwiseTemplate otherwiseTemplate;
}
