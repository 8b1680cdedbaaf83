/*
 * Performs a shallow copy of the current node into the result. An element is copied as its name,
 * namespace URI and namespace nodes, then receives any named attribute sets, then the output of
 * this instruction's child templates. The element's source attributes and children are not copied.
 * Other node kinds are copied as a single result item, and a document or fragment node produces
 * only the child templates' output. Result errors are reported rather than propagated.
 */
package com.novell.xsl.process;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.Namespace;
import com.novell.xml.xpath.AxisNamespace;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.AttributeAfterChildException;
import com.novell.xsl.result.IllegalNameException;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * XSL copy functionality.
 *
 * this corresponds to the <copy> element in a stylesheet
 */

public class CopyTemplate extends TemplateCollection
{
    public  CopyTemplate(Collection attributeSets, Template[] templates, Node nsContext)
    {
        super(templates, nsContext);
        // An empty or null list is stored as null, so instantiate can skip attribute-set
        // processing with one null check.
        if (attributeSets == null || attributeSets.size() == 0)
            this.attributeSets = null;
        else
            this.attributeSets = new AttributeSetCollection(attributeSets);
    }

    public void instantiate(ProcessingEnv env, Node node,
                            ResultHandler handler) throws XSLException
    {
        Trace.traceTemplate("copy");

        try
        {            
            switch(XPathUtil.getNodeType(node))
            {
            case Node.ELEMENT_NODE:
                {
                    String nodeName = node.getNodeName();
                    // The name is kept in a local so the matching end tag uses exactly the same
                    // name after the child templates have run.
                    handler.startElement(nodeName, DOMUtil.getNamespaceName(node).getString());
                    
                    // copy any namespace definitions over always
                    AxisNamespace namespaces = new AxisNamespace();
                    namespaces.setup(node, env.getContext());

                    for (Node ns = namespaces.first(); ns != null; ns = namespaces.next())
                        env.resultNamespace(handler, ns.getNodeName(), ((Namespace)ns).getNamespaceName());

                    // evaluate attributes
                    if (attributeSets != null)
                        attributeSets.instantiate(env, node, handler);
                    // create child nodes
                    instantiateTemplates(env, node, handler);

                    // Attribute sets were instantiated before the child templates, so their
                    // attributes reach the handler before any child content; the end tag closes
                    // after both.
                    handler.endElement(nodeName);
                    break;
                }

            case Node.ATTRIBUTE_NODE:
                // Non-element nodes are copied whole, and the child templates are not instantiated
                // for them.
                handler.attribute(node.getNodeName(), node.getNodeValue());
                break;
            case Node.TEXT_NODE:
                handler.characters(XPathUtil.getNodeValue(node));
                break;
            case Node.COMMENT_NODE:
                handler.comment(node.getNodeValue());
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                // For a DOM processing instruction the node name is its target and the node value
                // is its data.
                handler.processingInstruction(node.getNodeName(), node.getNodeValue());
                break;
            // namespace node
            case Namespace.NAMESPACE_NODE:
                env.resultNamespace(handler, node.getNodeName(), ((Namespace)node).getNamespaceName());
                break;

            // A document or fragment has no result node of its own, so only the child templates'
            // output is produced.
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                // create child nodes
                instantiateTemplates(env, node, handler);
                break;
            }
        }
        catch (AttributeAfterChildException e)
        {
            // Each failure is reported against this instruction's namespace context, naming the
            // copied node where relevant, and instantiation ends without rethrowing.
            env.reportError(getNamespaceContext(), "pe6", node.getNodeName());
        }
        catch (IllegalNameException e)
        {
            env.reportError(getNamespaceContext(), "pe5", node.getNodeName());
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
        out.println("copy");
        super.dump(out, indent);
    }

    private final AttributeSetCollection attributeSets;
}
