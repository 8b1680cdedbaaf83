/*
 * Implements a DOM attribute node whose value lives in its child nodes, with the joined text
 * cached in nodeValue. setValue replaces the children with one text node and clears the cache, and
 * incChangeCount clears it on any other change, so getValue rebuilds it only when needed. The
 * owning element set through setOwningElement drives isInUse, ID registration in that element's
 * document, the base-URI lookup and, when xpathBehavior is on, getParentNode.
 */
package com.novell.xml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;

/**
 * An <code>Attribute</code> object represents an attribute in an
 * <code>Element</code> object.
 *
 */

public class AttrImpl extends NodeImpl implements Attr {    
    
    // ---------------------------------------------------------------------------
    // Node methods
    public short getNodeType() {
        return Node.ATTRIBUTE_NODE;
    }
    
    public String getNodeValue() throws DOMException {
        return getValue();
    }
    
    public void setNodeValue(String nodeValue) throws DOMException {
        setValue(nodeValue);   
    }
    
    public Node getParentNode() {
        // The owning element is returned as the parent only when the inherited xpathBehavior flag
        // is set; otherwise this gives null.
        return xpathBehavior ? owningElement : null;
    }
    
    // ---------------------------------------------------------------------------
    // Attr methods
    public String getName() {
        return getNodeName();
    }
    
    public boolean getSpecified() {
        return specified;
    }
    
    public String getValue() {
        // if the value is cached, return it
        if (nodeValue == null) {
            // First and last child differ only when there are at least two children, so their
            // values are joined in order; children "a" and "b" give "ab".
            if (getFirstChild() != getLastChild()) { // If multiple children
                StringBuffer buf = new StringBuffer();
                for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
                    buf.append(child.getNodeValue());
                }
                nodeValue = buf.toString();
            } else {
                if (getFirstChild() != null) {
                    // With one child its value is used as is, and the result stays cached until
                    // setValue or incChangeCount clears nodeValue.
                    nodeValue = getFirstChild().getNodeValue();
                } else {
                    // no children: the value is the empty string
                    nodeValue = "";
                }
            }
        }
        return nodeValue;
    }
    
    public void setValue(String value) {
        gateModify();
        // remove any children (probably just one)
        firstChild = null;
        // Both child links are cleared directly, so setValue(null) leaves no children and a later
        // getValue returns "".
        lastChild  = null;
        
        // if value is not null, create a text node child
        if (value != null) {
            Document doc = getOwnerDocument();
            // The text node is made by the owner document, so it belongs to the same document as
            // this attribute.
            Text textChild = doc.createTextNode(value);
            appendChild(textChild);
        }
        // clear the cached value
        nodeValue = null;
    }
    
    public Element getOwnerElement() {
        return owningElement;
    }
    
    public boolean isId() {
        return idType;
    }
    
    public TypeInfo getSchemaTypeInfo() {
        return null;
    }
    
    public void setIdType(boolean isID) {
        idType = isID;
        // Registration happens only when the owning element is attached to a document, and it must
        // be an ElementImpl for the casts. The current value is the ID key, so clearing the flag
        // must happen while the value still matches the registered one.
        if (owningElement != null && ((ElementImpl)owningElement).document != null) {
            if (isID) {
                ((ElementImpl)owningElement).document.addId((ElementImpl)owningElement, this.getNodeValue());
            } else {
                ((ElementImpl)owningElement).document.removeId(this.getNodeValue());
            }
        }
    }
    
    public String getBaseURI() {
        // Without its own baseURI, the attribute walks up from its owning element through
        // parentNode to the nearest non-null baseURI, and gives null when detached or when none is
        // found.
        if (baseURI == null) {
            NodeImpl n = (NodeImpl) owningElement;
            while (n != null) {
                if (n.baseURI != null) {
                    break;
                }
                n = n.parentNode;
            }
            
            return (n != null) ? n.baseURI : null;
        }  
        return baseURI;
    }       
    
    // ---------------------------------------------------------------------------
    // Implementation methods
   
    protected void incChangeCount() {
        // Dropping the cache here means getValue rebuilds the text from the children after any
        // change.
        nodeValue = null;
        super.incChangeCount();
    }
    
    /**
    * Construct an Attr given the particular document and name.
    * This is only used locally in the factories.
    */
    protected AttrImpl(DocumentImpl owner, String qualifiedName) {
        super(owner, qualifiedName, null);
    }
    
    protected AttrImpl(DocumentImpl owner, String name, String namespaceURI) {
        super(owner, name, namespaceURI, null);
    }
    
    protected void setOwningElement(Element owningElement) {
        this.owningElement = owningElement;
    }
    
    protected boolean isInUse() {
        // An attribute counts as in use exactly while it has an owning element.
        return (owningElement != null);
    }
    
    protected void setSpecified(boolean specified) {
        this.specified = specified;
    }
    
    // ---------------------------------------------------------------------------
    // Private methods and variables
    
    // Private variables
    private Element owningElement = null;  
    private boolean specified = true;
    private boolean idType = false;
}
