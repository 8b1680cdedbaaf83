/*
 * Implements an element node whose attribute map and in-scope namespace map are created only when
 * first needed. The attribute setters call gateModify, create or store the attribute in the map,
 * and mark the owning document's order numbers stale. getNamespaces gathers namespace declarations
 * from this element and every ancestor and gives them fractional order numbers between the element
 * and its first attribute. updateDocumentOrder, which DocumentImpl's walk calls, later gives
 * namespaces and then attributes whole numbers. checkNamespaceAttr bumps the change count and, for
 * a namespace declaration, clears the cached namespace map and the attributes' cached names.
 */
package com.novell.xml.dom;

import com.novell.xml.util.XMLUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class ElementImpl
        extends NodeImpl
        implements Element {
    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public String getTagName() {
        return getNodeName();
    }

    public NamedNodeMap getAttributes() {
        // Creates the map on the first call, so this never returns null even for an element
        // without attributes; the other readers test the field instead and leave it null.
        if (attributes == null) {
            attributes = new NamedNodeMapImpl(this);
        }

        return attributes;
    }

    public Node cloneNode(boolean deep) {
        ElementImpl result = (ElementImpl) super.cloneNode(deep);

        if (attributes != null) {
            // The clone gets its own map, built by cloneThis with the clone as owner.
            result.attributes = attributes.cloneThis(result);
        }

        return result;
    }

    public String getAttribute(String name) {
        Attr attr = (attributes != null) ? ((Attr) attributes.getNamedItem(name)) : null;

        // A missing attribute gives "" rather than null, as the DOM getAttribute contract
        // requires.
        return (attr == null) ? "" : attr.getValue();
    }

    public void setAttribute(String name, String value)
            throws DOMException {
        gateModify();
        checkName(name);

        if (attributes == null) {
            attributes = new NamedNodeMapImpl(this);
        }

        // The owner document creates the attribute, so its name rules apply. setAttributeNode then
        // replaces any attribute that already has the same name.
        AttrImpl attr = (AttrImpl) getOwnerDocument().createAttribute(name);

        attr.setNodeValue(value);
        setAttributeNode(attr);

        // Marks the document's order numbers stale so the next updateDocumentOrder includes the
        // new attribute.
        document.setOrderCurrent(false);

    }

    public void removeAttribute(String name)
            throws DOMException {
        gateModify();

        if (attributes != null) {
            Attr attr = null;

            try {
                // Removing an absent attribute is not an error: only NOT_FOUND_ERR is swallowed,
                // and any other DOMException is rethrown.
                attr = (Attr) attributes.removeNamedItem(name);
            } catch (DOMException dom) // NOT_FOUND_ERR
            {
                if (dom.code != DOMException.NOT_FOUND_ERR) {
                    throw dom; // exception on remove item
                }
            }
        }
    }

    public Attr getAttributeNode(String name) {
        return (attributes == null) ? null : (Attr) attributes.getNamedItem(name);
    }

    public Attr setAttributeNode(Attr newAttr)
            throws DOMException {
        gateModify();

        if (attributes == null) {
            attributes = new NamedNodeMapImpl(this);
        }

        // Marks the order numbers stale before the map is changed.
        document.setOrderCurrent(false);

        return (Attr) attributes.setNamedItem(newAttr);
    }

    public Attr removeAttributeNode(Attr oldAttr)
            throws DOMException {
        gateModify();

        if (attributes != null) {
            // Removes by node name, not by identity, so whichever attribute currently holds that
            // name is removed; an element with no map gives NOT_FOUND_ERR.
            return (Attr) attributes.removeNamedItem(oldAttr.getNodeName());
        } else {
            throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, null);
        }
    }

    public NodeList getElementsByTagName(String tagName) {
        return new TagNameNodeList(this, tagName);
    }

    // DOM Level 2 methods

    public String getAttributeNS(String namespaceURI, String attrName) {
        Attr a = (attributes != null) ? (Attr) attributes.getNamedItemNS(namespaceURI, attrName) : null;

        return (a == null) ? "" : a.getValue();
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
            throws DOMException {
        gateModify();

        if (attributes == null) {
            attributes = new NamedNodeMapImpl(this);
        }

        // Created with namespace awareness, and setAttributeNodeNS then keys the attribute by
        // namespace URI and local name.
        AttrImpl attr = (AttrImpl) getOwnerDocument().createAttributeNS(namespaceURI, qualifiedName);

        attr.setNodeValue(value);
        setAttributeNodeNS(attr);

        document.setOrderCurrent(false);
    }

    public void removeAttributeNS(String namespaceURI, String attrName)
            throws DOMException {
        gateModify();

        if (attributes != null) {
            Attr attr = null;

            try {
                // As in removeAttribute, only NOT_FOUND_ERR is ignored.
                attr = (Attr) attributes.removeNamedItemNS(namespaceURI, attrName);
            } catch (DOMException dom) // NOT_FOUND_ERR
            {
                if (dom.code != DOMException.NOT_FOUND_ERR) {
                    throw dom; // exception on remove item
                }
            }
        }
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        return (attributes == null) ? null : (Attr) attributes.getNamedItemNS(namespaceURI, localName);
    }

    public Attr setAttributeNodeNS(Attr newAttr)
            throws DOMException {
        gateModify();

        if (attributes == null) {
            attributes = new NamedNodeMapImpl(this);
        }

        document.setOrderCurrent(false);

        return (Attr) attributes.setNamedItemNS(newAttr);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return new TagNameNodeListNS(this, namespaceURI, localName);
    }

    public boolean hasAttribute(String name) {
        return (getAttributeNode(name) != null);
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return (getAttributeNodeNS(namespaceURI, localName) != null);
    }

    public Attr getIdAttr() {
        return idAttr;
    }

    /**
     * Built once and cached until purgeCachedExpandedNames clears it. Walks from this element up
     * through every ancestor and turns each namespace declaration into a namespace node keyed by
     * its prefix. Example: a child declares xmlns:a="u2" and its parent declares xmlns:a="u1" and
     * xmlns="d"; the result holds a→u2 and ""→d.
     */
    public NamedNodeMap getNamespaces() {
        if (namespaces == null) {
            namespaces = new NamedNodeMapImpl(this);

            NamespaceImpl nsn = null;
            DocumentImpl doc = (DocumentImpl) getOwnerDocument();
            Attr attr = null;
            Node parent = this;

            while (parent != null) {
                NamedNodeMap map = parent.getAttributes();

                if (map != null) {
                    int index = 0;

                    // Relies on item returning null past the last index, as NamedNodeMap
                    // specifies.
                    while ((attr = (Attr) map.item(index++)) != null) {
                        String key = attr.getNodeName();

                        if (XMLUtil.isNamespaceDecl(key)) {
                            // For "xmlns:a" the prefix is "a"; plain "xmlns" has no colon, so its
                            // prefix is the empty string.
                            int offset = key.indexOf(':');
                            String keyName =
                                    offset == -1 ? "" : key.substring(offset + 1, key.length());
                            String nameURI = attr.getNodeValue();

                            // The nearest declaration of a prefix wins over the ancestors' ones.
                            if (namespaces.getNamedItem(keyName) == null) {
                                nsn = doc.createNamespaceNode(keyName, nameURI);
                                namespaces.setNamedItem(nsn);
                            }
                        }
                    }
                }

                parent = parent.getParentNode();
            }

            if (namespaces.getLength() != 0) {
                // Spread the namespace nodes between this element and its first attribute
                double order = getDocumentOrder();
                double end;
                NodeImpl node;
                double nodeInc;

                if (attributes != null && attributes.item(0) != null) {
                    end = ((NodeImpl) attributes.item(0)).getDocumentOrder();
                } else {
                    // With no attribute, the namespaces are fitted between this element's order
                    // and that order plus 1.
                    end = order + 1.0;
                }

                // Example: element at 4, first attribute at 5, two namespaces gives a step of
                // (5-4)/3 = 1/3, so the namespaces get 4.333 and 4.667, strictly inside the gap.
                nodeInc = (end - order) / (namespaces.getLength() + 1);

                order += nodeInc;
                int index = 0;

                while ((node = (NodeImpl) namespaces.item(index++)) != null) {
                    node.setDocumentOrder(order);
                    order += nodeInc;
                }
            }
        }

        return namespaces;
    }

    /**
     * Namespace nodes, only if already built, and then attributes take consecutive numbers
     * starting at order; the next free number is returned for the children. Example: order 5, one
     * namespace and two attributes use 5, 6 and 7 and return 8.
     */
    protected int updateDocumentOrder(int order) {
        int index;

        if (namespaces != null) {
            index = 0;

            NodeImpl node;

            while ((node = (NodeImpl) namespaces.item(index++)) != null) {
                node.setDocumentOrder(order++);
            }
        }

        if (attributes != null) {
            index = 0;

            NodeImpl node;

            while ((node = (NodeImpl) attributes.item(index++)) != null) {
                node.setDocumentOrder(order++);
            }
        }

        return order;
    }

    // DOM Level 3 methods

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException {
        // Ids are registered only through DocumentImpl.addId; these three Level 3 setters throw
        // NOT_SUPPORTED_ERR.
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
            throws DOMException {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    /**
     * ElementImpl constructor.
     */
    protected ElementImpl(DocumentImpl ownerDocument, String tagName) {
        super(ownerDocument, tagName, null);
    }

    protected ElementImpl(DocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
        // Namespace-aware form used by createElementNS.
        super(ownerDocument, namespaceURI, qualifiedName, null);
    }

    /**
     * DocumentImpl.addId and removeId set this to record whether the element is in the id map.
     */
    protected void setMapped(boolean mode) {
        isMapped = mode;
    }

    protected void checkNamespaceAttr(String name) {
        // Any call bumps the change count that DocumentImpl compares with its order stamp; only a
        // namespace declaration name also purges cached names.
        incChangeCount();

        if (XMLUtil.isNamespaceDecl(name)) {
            purgeCachedExpandedNames();
        }
    }

    protected void purgeCachedExpandedNames() {
        super.purgeCachedExpandedNames();
        // Drops the namespace map so the next getNamespaces rebuilds it from the current
        // declarations, then passes the purge on to each attribute.
        namespaces = null;

        if (attributes != null) {
            int index = 0;
            AttrImpl node;

            // Reads items until item returns null past the end.
            for (node = (AttrImpl) attributes.item(index); node != null;
                   node = (AttrImpl) attributes.item(++index)) {
                node.purgeCachedExpandedNames();
            }
        }
    }

    /**
     * Both maps stay null until first needed.
     */
    private NamedNodeMapImpl attributes = null;
    private NamedNodeMapImpl namespaces = null;
    private boolean isMapped = false;
    private AttrImpl idAttr = null;
}
