package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * XSL call template
 *
 * this corresponds to the <call-template> element in a stylesheet
 *
 */

public class CallTemplate extends TemplateCollection
{
    /**
     * Wraps the xsl:with-param children as the collection's templates, and keeps the name of the
     * rule to invoke.
     */
    public CallTemplate(ExpandedQName name, Template[] templates, Node nsContext)
    {
        super(templates, nsContext);
        templateName = name;
    }

    public void instantiate(ProcessingEnv env, Node node,
                            ResultHandler handler) throws XSLException
    {
        Trace.traceTemplate("call-template " + templateName.getQName());

        // The named rule is looked up at instantiate time, so an unknown name is reported per
        // call, not when the tree is built.
        Rule rule =
            env.getStylesheet().getTemplateRules().getNamedRule(templateName);

        if (rule == null)
        {
            env.reportError(getNamespaceContext(), "pe9",
                            templateName.getQName());

            // Nothing was pushed yet, so returning here leaves the parameter and variable stacks
            // untouched.
            return;
        }

        // call a template with parameters if there are any

        env.pushParameters();
        // Pushed before the try so the finally blocks pop exactly what was pushed, even when a
        // param or the rule throws.
        env.pushVariables();
        try
        {
            // save current state for the params, they need to be 
            // evaluated using the outer context's state
            env.getContext().pushState();
            // The nested try keeps the context state pop inside the variable and parameter pops,
            // in reverse push order.
            try
            {
                // run the params in this template first.
                if (getTemplates().length > 0)
                {
                    Template[] templates = getTemplates();
                    for (int i = 0; i < templates.length; i++)
                    {
                        // Each param evaluates its expression with its own namespace context, so
                        // prefixes resolve as written in the stylesheet.
                        env.getContext().
                            setNamespaceContext(templates[i].getNamespaceContext());
                        templates[i].instantiate(env, node, handler);
                    }
                }

                ((TemplateRule)rule).instantiate(env, node, Mode.ANY_MODE,
                                                 handler);
            }
            finally
            {
                // restore the state for this template.
                env.getContext().popState();
            }
        }
        finally
        {
            // pop the variables and parms from this templates context.
            env.popVariables();
            // Parameters are popped last because they were pushed first.
            env.popParameters();
        }
    }

    public void dump(PrintWriter out, int indent)
    {
        Util.indent(out, indent);
        out.println("call-template name=" + templateName.getQName());
        super.dump(out, indent+1);
    }

    private final ExpandedQName templateName;
}
