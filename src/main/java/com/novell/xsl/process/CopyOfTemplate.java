/*
 * Deep-copies whatever a select expression evaluates to into the result. instantiate evaluates the
 * expression against the current node and then chooses by value type. A node set has each of its
 * nodes copied recursively, a result tree fragment has its root's subtree copied, and any other
 * value is written as its string value. copyNode is the shared recursive worker, and its flag
 * allows whitespace stripping for nodes from a source node set but not for fragment contents.
 * Result and XPath failures are reported through the processing environment instead of being
 * thrown.
 */
package com.novell.xsl.process;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.Namespace;
import com.novell.xml.xpath.AxisAttribute;
import com.novell.xml.xpath.AxisNamespace;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * XSL copy-of functionality.
 *
 * this corresponds to the <copy-of> element in a stylesheet,
 */

public class CopyOfTemplate implements Template
{
    public CopyOfTemplate(Expression select, Node nsContext)
    {
        this.select = select;
        this.nsContext = nsContext;
    }

    public Expression getSelect()
    {
        return select;
    }

    public void instantiate(ProcessingEnv env, Node node,
                            ResultHandler handler) throws XSLException
    {
        Trace.traceTemplate("copy-of");

        try
        {

            ExpressionValue value = env.getContext().evaluate(node, select);
            Trace.traceSelect(select, value);
            // For example, a select yielding the number 3 is neither a node set nor an extended
            // value, so the text "3" is emitted. An extended value that is not a
            // ResultTreeFragment also falls through to that string branch.
            if (value.getValueType() == ExpressionValue.NODE_SET)
                copyNodeSet(value.getNodeSetValue(), handler, env);
            else if (value.getValueType() == ExpressionValue.EXTENDED &&
                     value instanceof ResultTreeFragment)
                copyResultFragment((ResultTreeFragment)value, handler, env);
            else
                handler.characters(value.getStringValue());
        }
        catch (IllegalNodeException e)
        {
            // Each failure is reported against this element's namespace context and processing
            // continues; output already sent to the handler before the failure stays in the
            // result.
            env.reportError(getNamespaceContext(), "pe7");
        }
        catch (ResultException e)
        {
            env.reportError(getNamespaceContext(), "pe8", e.getMessage());
        }
        catch (XPathEvaluationException e)
        {
            env.reportError(getNamespaceContext(), "pe2", e.getMessage());
        }
    }

    public Node getNamespaceContext()
    {
        return nsContext;
    }

    public void dump(PrintWriter out, int indent)
    {
        Util.indent(out, indent);
        out.println("copy-of");
        Util.indent(out, indent+1);
        out.println("select:");
        select.dump(out, indent+2);
    }

    /**
     * Recursive deep copy of one node. stripOk is passed unchanged to every descendant, so a whole
     * subtree is either subject to whitespace stripping or not. Node types not handled by the
     * switch produce no output.
     */
    private void copyNode(Node node, ResultHandler handler, ProcessingEnv env, 
                      boolean stripOk) 
        throws IllegalNodeException, ResultException, XSLException
    {
        switch (XPathUtil.getNodeType(node))
        {
            case Node.ELEMENT_NODE:
                {
                    // The element keeps its qualified name and namespace URI; its attributes and
                    // then its namespace nodes are sent before any child, since they belong to
                    // this start tag.
                    handler.startElement(node.getNodeName(), DOMUtil.getNamespaceName(node).getString());
                    
                    AxisAttribute attrs = new AxisAttribute();
                    attrs.setup(node, env.getContext());
                    for (Node attr = attrs.first(); attr != null; attr = attrs.next())
                        copyNode(attr, handler, env, stripOk);

                    AxisNamespace namespaces = new AxisNamespace();
                    namespaces.setup(node, env.getContext());

                    // Namespace nodes on the axis are declared through env.resultNamespace rather
                    // than written as ordinary attributes.
                    for (Node ns = namespaces.first(); ns != null; ns = namespaces.next())
                        env.resultNamespace(handler, ns.getNodeName(), ((Namespace)ns).getNamespaceName());

                    Node child = node.getFirstChild();
                    while (child != null)
                    {
                        copyNode(child, handler, env, stripOk); 
                        child = XPathUtil.getNextSibling(child);
                    }
                    handler.endElement(node.getNodeName());
                    break;
                }
            case Node.ATTRIBUTE_NODE:
                {
                    handler.attribute(node.getNodeName(), node.getNodeValue());
                    break;
                }
            case Node.TEXT_NODE:
                {
                    // check whitespace stripping
                    boolean strip = stripOk && env.getContext().stripNode(node);
                    if (!strip)
                        handler.characters(XPathUtil.getNodeValue(node));
                    break;
                }
            case Node.COMMENT_NODE:
                {
                    handler.comment(((Comment)node).getNodeValue());
                    break;
                }
            case Node.PROCESSING_INSTRUCTION_NODE:
                {
                    handler.processingInstruction(((ProcessingInstruction)node).getTarget(), 
                            ((ProcessingInstruction)node).getData());
                    break;
                }

            // namespace node
            case Namespace.NAMESPACE_NODE:
                {
                    env.resultNamespace(handler, node.getNodeName(), ((Namespace)node).getNamespaceName());
                    break;
                }
            
            // A document or fragment root is transparent: only its children are copied, so no
            // wrapper node appears in the result.
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                {
                    Node child = node.getFirstChild();
                    while (child != null)
                    {
                        copyNode(child, handler, env, stripOk);
                        child = XPathUtil.getNextSibling(child);
                    }
                    break;
                }
        }
    }

    private void copyNodeSet(NodeSet set, ResultHandler handler,
                             ProcessingEnv env)
        throws IllegalNodeException, ResultException, XSLException
    {
        // Nodes are copied in the order the node set iterates them, each with stripping enabled.
        for (Node node = set.first(); node != null; node = set.next())
            copyNode(node, handler, env, true);
    }

    private void copyResultFragment(ResultTreeFragment value, 
            ResultHandler handler, ProcessingEnv env) 
        throws IllegalNodeException, ResultException, XSLException
    {
        Node node = value.getRoot();
        // A fragment with no root copies nothing; fragment text is never stripped because stripOk
        // is false for the whole subtree.
        if (node != null)
            copyNode(node, handler, env, false);
    }



    private final Expression select;
    private final Node nsContext;
}
