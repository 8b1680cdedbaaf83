/*
 * Creates a result element whose name, and optionally its namespace, are computed from expressions
 * at run time. instantiate evaluates the name, resolves the namespace, writes the start tag,
 * declares the namespace and applies any attribute sets. It then instantiates the child templates
 * and writes the end tag, an order that puts attributes ahead of children. Evaluation and result
 * errors are reported through the environment rather than thrown.
 */
package com.novell.xsl.process;

import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.IllegalNameException;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * XSL element template
 *
 * this corresponds to the <element> element in a stylesheet
 */

public class ElementTemplate extends TemplateCollection
{
    public ElementTemplate(Expression name, Expression namespace,
                           Collection sets, Template[] templates,
                           Node nsContext)
    {
        super(templates, nsContext);
        this.name = name;
        this.namespace = namespace;
        if (sets == null || sets.size() == 0)
            this.attributeSets = null;
        else
            this.attributeSets = new AttributeSetCollection(sets);
    }

    public void instantiate(ProcessingEnv env, Node node,
                            ResultHandler handler) throws XSLException
    {
        Trace.traceTemplate("element");
        // Initialised before the try, so the IllegalNameException handler has a string to report
        // even if evaluation never assigned one.
        String nameAsString = "";
        try
        {
            nameAsString = env.getContext().evaluate(node, name).getStringValue();

            // An invalid name is only reported here; processing continues to startElement with the
            // same string.
            if (!XMLUtil.isQName(nameAsString))
                env.reportError(getNamespaceContext(), "pe5", nameAsString);

            // The prefix is the text before the first colon: "x:item" gives qualifier "x", while
            // "item" leaves it empty.
            int prefixIndex = nameAsString.indexOf(':');
            String qualifier = "";
            if (prefixIndex != -1)
                qualifier = nameAsString.substring(0, prefixIndex);

            NamespaceName ns;
            // Without a namespace expression, the prefix is resolved in the context's current
            // namespace context. With one, the expression's string value becomes the namespace URI
            // whatever the prefix is.
            if (namespace == null)
                ns = env.getContext().getNamespaceName(qualifier);
            else
                ns = new NamespaceName(env.getContext().evaluate(node, namespace).getStringValue());

            handler.startElement(nameAsString, ns.getString());

            // put the namespace qualifier in the namespace table
            if (ns != null && !ns.isEmpty())
                env.resultNamespace(handler, qualifier, ns);

            // evaluate the attributes
            if (attributeSets != null)
                attributeSets.instantiate(env, node, handler);

            // now any nodes in the template
            instantiateTemplates(env, node, handler);
            
            handler.endElement(nameAsString);
        }
        catch (XPathEvaluationException e)
        {
            env.reportError(getNamespaceContext(), "pe2", e.getMessage());
        }
        catch (IllegalNameException e)
        {
            env.reportError(getNamespaceContext(), "pe5", nameAsString);
        }
        catch (IllegalNodeException e)
        {
            env.reportError(getNamespaceContext(), "pe7");
        }
        catch (ResultException e)
        {
            env.reportError(getNamespaceContext(), "pe8", e.getMessage());
        }
    }

    public void dump(PrintWriter out, int indent)
    {
        Util.indent(out, indent);
        out.println("element");
        Util.indent(out, indent+1);
        out.println("name");
        name.dump(out, indent+2);
        super.dump(out, indent);
    }


    private final Expression name;
    private final Expression namespace;
    private final AttributeSetCollection attributeSets;
}
