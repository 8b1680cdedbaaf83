package com.novell.xml.xpath;

import com.novell.xml.dom.Namespace;
import com.novell.xml.dom.NodeDecorator;
import com.novell.xml.util.NamespaceName;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Pretends to be an attribute of the element in which it was defined,
 * with the name of the namespace and the value of its URI.
 * <P>
 * Implemented by wrapping an attribute node, overriding the getNodeType() to
 * claim it's a NAMESPACE node, and overriding the getParentNode() to
 * return the element that originally defined the namespace.
 */
public class XPathNamespaceNode extends NodeDecorator implements Comparable, Namespace {
    private Node ownerElement;
    private String prefix;
    private NamespaceName namespaceName;

    /**
     * Construct a new XPathNamespaceNode
     * 
     * @param prefix
     * @param uri
     * @param owningElement
     */
    public XPathNamespaceNode(String prefix, String uri, Node owningElement) {
        //
        // Wrap a new attribute node named after the namespace declaration.
        //
        super(createBase(
            (prefix.length() > 0)? "xmlns:"+prefix : "xmlns", owningElement));
        //
        // Remember the owner node.
        //
        this.ownerElement = owningElement;
        //
        // Remember the namespace prefix.
        //
        this.prefix = prefix;
        //
        // Remember the namespace name, and URI.
        //
        this.namespaceName = new NamespaceName(uri);
    }

    /**
     * Create the base attribute node.
     * 
     * @param attrName
     * @param owningElement
     * @return a new Attr node.
     */
    private static Node createBase(String attrName, Node owningElement) {
        // A Document has no owner document, so when the owner is the document itself it must
        // create the attribute.
        Document owningDoc = owningElement.getOwnerDocument();
        if (owningDoc == null) {
            owningDoc = (Document)owningElement;
        }
        return (Node)owningDoc.createAttribute(attrName);
    }
    /**
     * @return NodeType.NAMESPACE, the W3C "official" value is -1.
     */
    final public short getNodeType() {
        // NAMESPACE_NODE (-1) is outside every DOM node type. XPathUtil.describeNode checks for
        // this value to recognise namespace nodes.
        return NAMESPACE_NODE;
    }

    /**
     * @return the node that defined this namespace
     */
    final public Node getParentNode() {
        // The wrapped attribute is never attached to the element, so the parent is kept here.
        return ownerElement;
    }
    /**
     * @return the prefix string, the "name" of this namespace.
     */
    final public String getNodeName() {
        // Returns the bare prefix, for example "p" rather than "xmlns:p". The default namespace
        // gives "".
        return prefix;
    }
    /**
     * @return the namespace URI
     */

    final public String getNodeValue() {
        return namespaceName.getString();
    }

    public NamespaceName getNamespaceName() {
        return namespaceName;
    }

    /**
     * Orders this namespace node relative to another object.
     * 
     * An attribute node sorts before this node, any other node after it.
     * Two namespace nodes compare by prefix, then by namespace URI.
     * 
     * @param o
     * @return int negative if this node comes first, positive if o comes first, 0 otherwise
     */
    public int compareTo(Object o) {
        // Any object that is not a Node sorts after this node.
        int ord = -1;
        // This node is itself a Node, so another XPathNamespaceNode is kept out of this branch
        // and reaches the prefix comparison below.
        if (o instanceof Node && !(o instanceof XPathNamespaceNode)) {
            ord = (((Node)o).getNodeType() == Node.ATTRIBUTE_NODE)? 1 : -1;
        }
        else if (o instanceof XPathNamespaceNode) {
            XPathNamespaceNode n = (XPathNamespaceNode)o;
            ord = getNodeName().compareTo(n.getNodeName());
            if (ord == 0) {
                ord = getNodeValue().compareTo(n.getNodeValue());
            }
        }
        return ord;
    }

    public boolean equals(Object o) {
        return super.equals(o);
    }
}
