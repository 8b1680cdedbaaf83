/*
 * Acts as the root of a DOM tree and the factory for every node type it owns: each create method
 * passes this document to the new node's constructor, and most first check the name. importNode
 * rebuilds a node from any DOM implementation through these factory methods, recursing into its
 * children, and when smartNS is set it derives a namespace for elements and attributes that have
 * none. The document also holds state its nodes share: a lazily built id-to-element map, a lock
 * flag, a name-checking flag, and an order stamp. The order stamp is compared with the change
 * counter so that updateDocumentOrder renumbers the tree only after something changed.
 */
package com.novell.xml.dom;

import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.XMLUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * XML Document node. It is the root of the document tree and the factory
 * for the nodes that belong to it.
 */
public class DocumentImpl
        extends NodeImpl
        implements Document {

    /**
     * Assigned only by setDocumentType, which also makes this document the doctype's owner; null
     * until that is called.
     */
    private DocumentTypeImpl docType;

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public Document getOwnerDocument() {
        // A document has no owner; DocumentOrderComparator relies on this null to recognise a
        // document node.
        return null;
    }

    public DocumentType getDoctype() {
        return docType;
    }

    public DOMImplementation getImplementation() {
        return DOMImplementationImpl.getDOMImplementation();
    }

    public Element getDocumentElement() {
        // Returns the first element child and skips any non-element children before it; returns
        // null while the document has no element child.
        for (Node node = getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == ELEMENT_NODE) {
                return (Element) node;
            }
        }

        return null;
    }

    public Element createElement(String tagName)
            throws DOMException {
        // The tag name is validated before the element is built.
        checkName(tagName);

        return new ElementImpl(this, tagName);
    }

    public DocumentFragment createDocumentFragment() {
        return new DocumentFragmentImpl(this);
    }

    public Text createTextNode(String data) {
        return new TextImpl(this, data);
    }

    public Comment createComment(String data) {
        return new CommentImpl(this, data);
    }

    public CDATASection createCDATASection(String data)
            throws DOMException {
        return new CDATASectionImpl(this, data);
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data)
            throws DOMException {
        // Target and data are validated only while name checking is on; with it off, any target
        // and data are accepted as given.
        if (checkNames()) {
            checkName(target);

            // A target equal to "xml" in any case, such as "Xml", is reserved, and data containing
            // "?>" would end the instruction early, so both give INVALID_CHARACTER_ERR. data must
            // be non-null here, because indexOf is called on it.
            if ("XML".equalsIgnoreCase(target) || data.indexOf("?>") != -1) {
                throw new DOMExceptionImpl(DOMException.INVALID_CHARACTER_ERR, null);
            }
        }

        return new ProcessingInstructionImpl(this, target, data);
    }

    public Attr createAttribute(String name)
            throws DOMException {
        checkName(name);

        return new AttrImpl(this, name);
    }

    public EntityReference createEntityReference(String name)
            throws DOMException {
        checkName(name);

        return new EntityReferenceImpl(this, name);
    }

    public NodeList getElementsByTagName(String tagname) {
        return new TagNameNodeList(this, tagname);
    }

    /**
     * Attaches a doctype whose owner is still null, so the doctype must be built with a null
     * owner. A doctype already owned by any document, this one included, gives WRONG_DOCUMENT_ERR.
     */
    public void setDocumentType(DocumentTypeImpl dt)
            throws DOMException {
        if (dt.getOwnerDocument() != null) {
            throw new DOMExceptionImpl(DOMException.WRONG_DOCUMENT_ERR, null);
        }

        // Both fields are set only after the owner check passes, so a rejected doctype leaves this
        // document unchanged.
        docType = dt;
        dt.setOwnerDocument(this);
    }

    public Notation createNotation(String name, String publicId, String systemId) {
        return new NotationImpl(this, name, publicId, systemId);
    }

    public Entity createEntity(String name, String publicId, String systemId, String notationName) {
        return new EntityImpl(this, name, publicId, systemId, notationName);
    }

    /**
     * Builds a copy of importedNode out of this document's factory methods, recursing through the
     * same method for children. An element's attributes are always copied, and an attribute's own
     * children are always copied too. Children of elements, entities and fragments are copied only
     * when deep is true. Document and doctype nodes, and any unknown node type, give
     * NOT_SUPPORTED_ERR.
     */
    public Node importNode(Node importedNode, boolean deep)
            throws DOMException {
        NodeImpl result = null;

        switch (importedNode.getNodeType()) {
        case ELEMENT_NODE: {
            Element element = null;

            // If the implementation supports the "XML" 2.0 feature and the
            // node has a local name, the Element is created with a call to
            // the Namespace aware createElementNS
            if ((importedNode.getOwnerDocument().getImplementation()).hasFeature("XML", "2.0")
                    && ((Element) importedNode).getLocalName() != null) {
                // The tag name is passed as the qualified name, so a prefix such as "a:item" is
                // kept.
                element =
                        createElementNS(((Element) importedNode).getNamespaceURI(), ((Element) importedNode).getTagName());
            } else {
                // This branch is reached when the source has no local name or its implementation
                // lacks XML 2.0. With smartNS on, the namespace comes from
                // DOMUtil.getNamespaceName, and the null namespace is turned into a null URI.
                if (smartNS) {
                    NamespaceName nsn = DOMUtil.getNamespaceName(importedNode);
                    String nsname;
                    if (NamespaceName.NULL_NAMESPACE.equals(nsn)) {
                        nsname = null;
                    } else {
                        nsname = nsn.getString();
                    }

                    element = createElementNS(nsname, ((Element) importedNode).getTagName());
                } else {
                    // With smartNS off, the element is created without any namespace.
                    element = createElement(((Element) importedNode).getTagName());
                }
            }

            Element importedElement = (Element) importedNode;

            //
            // Add all of the original nodes attributes to the result
            //

            NamedNodeMap map = importedElement.getAttributes();
            // An attribute with a local name is added through the namespace-aware setter, so it is
            // keyed by namespace and local name; any other attribute is keyed by its node name.
            for (int attrLoop = 0; attrLoop < map.getLength(); attrLoop++) {
                // Attributes are always imported with deep true, so their values come along even
                // on a shallow element import.
                Attr temp = (Attr) importNode(((Attr) map.item(attrLoop)), true);

                if (temp.getLocalName() != null) {
                    element.setAttributeNodeNS(temp);
                } else {
                    element.setAttributeNode(temp);
                }
            }

            //
            // Add child nodes
            //
            if (deep) {
                Node child = importedElement.getFirstChild();

                while (child != null) {
                    // Children are appended in source order, and each one is copied with the same
                    // deep flag.
                    element.appendChild(importNode(child, deep));
                    child = child.getNextSibling();
                }
            }

            result = ((NodeImpl) element);

            break;
        }

        case ATTRIBUTE_NODE:

            Attr attr = null;

            // If the implementation supports the "XML" 2.0 feature and the
            // node has a local name, the Attr is created with a call to
            // the Namespace aware createAttributeNS
            if (importedNode.getOwnerDocument().getImplementation().hasFeature("XML", "2.0")
                    && ((Attr) importedNode).getLocalName() != null) {
                attr =
                        createAttributeNS(((Attr) importedNode).getNamespaceURI(), ((Attr) importedNode).getNodeName());
            } else if (smartNS) {
                String nsname = null;

                // A name that XMLUtil treats as a namespace declaration, such as "xmlns:a", is
                // placed in the reserved declaration namespace instead of being resolved like an
                // ordinary attribute.
                if (XMLUtil.isNamespaceDecl(((Attr) importedNode).getNodeName())) {
                    nsname = NamespaceName.XMLNS_NAMESPACE.getString();
                } else {
                    NamespaceName nsn = DOMUtil.getNamespaceName(importedNode);

                    if (NamespaceName.NULL_NAMESPACE.equals(nsn)) {
                        nsname = null;
                    } else {
                        nsname = nsn.getString();
                    }
                }

                // The node name is passed as the qualified name, so the prefix is kept.
                attr = createAttributeNS(nsname, ((Attr) importedNode).getNodeName());
            } else {
                attr = createAttribute(((Attr) importedNode).getNodeName());
            }

            ((AttrImpl) attr).setSpecified(((Attr) importedNode).getSpecified());

            // An attribute's children make up its value, so they are copied whatever deep says.
            Node child = importedNode.getFirstChild();

            while (child != null) {
                attr.appendChild(importNode(child, deep));
                child = child.getNextSibling();
            }

            result = ((NodeImpl) attr);

            break;

        case TEXT_NODE:

            result = ((NodeImpl) createTextNode(((Text) importedNode).getData()));

            break;

        case CDATA_SECTION_NODE:

            result = ((NodeImpl) createCDATASection(((CDATASection) importedNode).getData()));

            break;

        case ENTITY_REFERENCE_NODE:

            result = ((NodeImpl) createEntityReference(importedNode.getNodeName()));

            break;

        case ENTITY_NODE: {
            // Copies the name, the public and system ids, and the notation name; this method runs
            // no name check for entities.
            Entity entity =
                    createEntity(((Entity) importedNode).getNodeName(), ((Entity) importedNode).getPublicId(),
                            ((Entity) importedNode).getSystemId(), ((Entity) importedNode).getNotationName());

            if (deep) {
                //
                // Temporarily allow modification while the children are added
                //
                ((NodeImpl) entity).setDeepReadOnly(false);

                // This reuses the child variable declared in the ATTRIBUTE_NODE case, since
                // all cases of a switch share one scope.
                child = importedNode.getFirstChild();

                while (child != null) {
                    entity.appendChild(importNode(child, deep));
                    child = child.getNextSibling();
                }

                //
                // Restore the read-only state
                //
                ((NodeImpl) entity).setDeepReadOnly(true);
            }

            result = ((NodeImpl) entity);

            break;
        }

        case PROCESSING_INSTRUCTION_NODE:

            // Goes through createProcessingInstruction, so while name checking is on, an imported
            // instruction can still be rejected for its target or data.
            result =
                    ((NodeImpl) createProcessingInstruction(importedNode.getNodeName(), importedNode.getNodeValue()));

            break;

        case COMMENT_NODE:

            result = ((NodeImpl) createComment(importedNode.getNodeValue()));

            break;

        case DOCUMENT_FRAGMENT_NODE: {
            DocumentFragment tempFrag = createDocumentFragment();

            // A shallow import gives an empty fragment.
            if (deep) {
                child = importedNode.getFirstChild();

                while (child != null) {
                    tempFrag.appendChild(importNode(child, deep));
                    child = child.getNextSibling();
                }
            }

            result = ((NodeImpl) tempFrag);

            break;
        }

        case NOTATION_NODE:

            // Copies only the name and the public and system ids.
            result =
                    (NodeImpl) createNotation(((Notation) importedNode).getNodeName(), ((Notation) importedNode)
                            .getPublicId(), ((Notation) importedNode).getSystemId());

            break;

        case DOCUMENT_NODE:
        case DOCUMENT_TYPE_NODE:
        default:

            // Documents and doctypes cannot be imported into another document.
            throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
        }

        //
        // Copy base URI and source position.
        //
        if (importedNode instanceof NodeImpl) {
            // Only nodes of this implementation carry a base URI and a source line and column; a
            // copy of a node from another DOM keeps the new node's defaults.
            result.setBaseURI(((NodeImpl) importedNode).getBaseURI());
            result.setLineNumber(((NodeImpl) importedNode).getLineNumber());
            result.setColumnNumber(((NodeImpl) importedNode).getColumnNumber());
        }

        return result;
    }

    // DOM Level 2 methods

    public Element createElementNS(String namespaceURI, String qualifiedName)
            throws DOMException {
        // The final flag is false for element names here and true in createAttributeNS.
        checkNameNS(namespaceURI, qualifiedName, false);

        return new ElementImpl(this, namespaceURI, qualifiedName);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
            throws DOMException {
        checkNameNS(namespaceURI, qualifiedName, true);

        return new AttrImpl(this, namespaceURI, qualifiedName);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return new TagNameNodeListNS(this, namespaceURI, localName);
    }

    public Element getElementById(String elementId) {
        return findElementById(elementId);
    }

    /*
     * Creates a namespace node with the given prefix and URI
     */
    public NamespaceImpl createNamespaceNode(String prefix, String uri) {
        // ElementImpl.getNamespaces calls this for each in-scope prefix it collects.
        return new NamespaceImpl(this, prefix, uri);
    }

    /**
     * Only stored and reported here; lock and unlock just set the flag, with no nesting count, so
     * one unlock undoes any number of lock calls.
     */
    private boolean locked = false;

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setCheckNames(boolean checkNames) {
        doCheckNames = checkNames;
    }

    public void setSmartNS(boolean smartNS) {
        this.smartNS = smartNS;
    }

    public boolean getSmartNS() {
        return smartNS;
    }

    /**
     * The order numbers are current while the stamp equals the change counter;
     * setOrderCurrent(false) stores -1, which forces the next updateDocumentOrder to renumber.
     */
    public boolean isOrderCurrent() {
        return (orderChangeCount == changeCount);
    }

    public void setOrderCurrent(boolean isCurrent) {
        if (isCurrent) {
            orderChangeCount = changeCount;
        } else {
            orderChangeCount = -1;
        }
    }

    /**
     * Numbers nodes in preorder without recursion, starting with this document at 0. It goes to
     * the first child if there is one, otherwise to the next sibling, otherwise up the parents to
     * the first with a next sibling. Right after an element gets its number, its namespace nodes
     * and then its attributes take the following numbers. Example: an element with one attribute
     * and one text child gives document 0, element 1, attribute 2, text 3.
     */
    public void updateDocumentOrder() {
        // Skips the walk when nothing has changed since the last numbering.
        if (orderChangeCount == changeCount) {
            return;
        }

        NodeImpl curNode = this;
        int index = 0;

        while (curNode != null) {
            curNode.setDocumentOrder(index++);

            if (curNode.getNodeType() == Node.ELEMENT_NODE) {
                index = ((ElementImpl) curNode).updateDocumentOrder(index);
            }

            if (curNode.hasChildNodes()) {
                curNode = (NodeImpl) curNode.getFirstChild();
                continue;
            } else if (curNode.getNextSibling() != null) {
                curNode = (NodeImpl) curNode.getNextSibling();
                continue;
            }

            // Climbs until an ancestor has a next sibling; reaching this document's null parent
            // leaves curNode null and ends the outer loop.
            do {
                curNode = (NodeImpl) curNode.getParentNode();

                if (curNode == null) {
                    break;
                } else if (curNode.getNextSibling() != null) {
                    curNode = (NodeImpl) curNode.getNextSibling();

                    break;
                }
            } while (curNode != null);
        }

        // Stamps the current change count so the walk is not repeated until the next change.
        setOrderCurrent(true);
    }

    // DOM Level 3 methods

    public String getInputEncoding() {
        // Encodings and the standalone flag are not recorded, so these getters return fixed values
        // and the matching setters ignore their arguments.
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
    }

    public String getXmlVersion() {
        // Always reports version 1.0; setXmlVersion ignores its argument.
        return "1.0";
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
    }

    /** Error checking is the name checking of setCheckNames. */
    public boolean getStrictErrorChecking() {
        return checkNames();
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
        setCheckNames(strictErrorChecking);
    }

    /** The document URI is the document's base URI. */
    public String getDocumentURI() {
        return getBaseURI();
    }

    public void setDocumentURI(String documentURI) {
        setBaseURI(documentURI);
    }

    /** Nodes are not moved between documents (see insertBefore); null means not adopted. */
    public Node adoptNode(Node source) throws DOMException {
        return null;
    }

    public DOMConfiguration getDomConfig() {
        // No DOMConfiguration is provided, so callers must handle null.
        return null;
    }

    public void normalizeDocument() {
        // Delegates to the normalize this class inherits.
        normalize();
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName)
            throws DOMException {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    public static DocumentImpl newDocument() {
        return new DocumentImpl();
    }

    /**
     * Maps id strings to elements; it is created on the first addId, so a document without ids has
     * no map.
     */
    private Map idMap;

    /**
     * A second addId with the same string replaces the earlier element; the new element is marked
     * as mapped.
     */
    public void addId(ElementImpl elem, String idString) {
        if (idMap == null) {
            idMap = new HashMap();
        } else {
            if (idMap.containsKey(idString)) {
                idMap.remove(idString);
            }
        }

        idMap.put(idString, elem);
        elem.setMapped(true);
    }

    /**
     * Does nothing for an unknown string or when no map exists; an element that is removed is
     * marked as no longer mapped.
     */
    public void removeId(String idString) {
        if (idMap != null) {
            ElementImpl elem;

            elem = (ElementImpl) idMap.remove(idString);

            if (elem != null) {
                elem.setMapped(false);
            }
        }
    }

    /**
     * Backs getElementById; returns null while no id has been registered.
     */
    public ElementImpl findElementById(String idString) {
        if (idMap != null) {
            return ((ElementImpl) idMap.get(idString));
        } else {
            return null;
        }
    }

    protected DocumentImpl() {
        // A document is its own owner for shared state: super gets a null owner, and the inherited
        // document field points here. ElementImpl's setOrderCurrent calls reach this object
        // through that field.
        super(null, null, null);
        document = this;
    }

    protected boolean checkNames() {
        return doCheckNames;
    }

    /**
     * Looks the key up in the DOMImpl_messages bundle, and a missing key is returned unchanged.
     * With null args, the bundle text is returned without MessageFormat, so quotes and braces stay
     * literal. With args, a pattern such as "{0} not found" and args {"x"} gives "x not found".
     */
    public static String constructMessage(String key, Object[] args) {
        ResourceBundle resb = ResourceBundle.getBundle("com.novell.xml.dom.DOMImpl_messages");
        try {
            key = resb.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        if (args == null) { // no arguments to format in
            return key;
        }
        return MessageFormat.format(key, args);
    }

    /**
     * Name checking is on by default; getStrictErrorChecking reports this same flag.
     */
    private boolean doCheckNames = true;

    /**
     * Starts at -1, so a new document's order numbers count as stale.
     */
    private int orderChangeCount = -1;

    /**
     * Read only by importNode.
     */
    private boolean smartNS = true; // derive namespaces when importing non-namespace nodes
}
