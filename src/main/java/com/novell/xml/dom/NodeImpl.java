/*
 * Abstract base for this DOM's tree nodes. Each node holds its children as a doubly linked list
 * through parent, first/last child and sibling references. The structural methods here all go
 * through insertBefore and removeChild, which check read-only state via gateModify, relink the
 * list, keep the owner document's id table in step and raise a change counter that climbs to every
 * ancestor. Namespace fields are either split from a qualified name at construction or filled
 * lazily from the cached ExpandedQName when the document's smart-namespace mode is on. Per-node
 * document order values, refreshed by the owning document, back compareTo.
 */
package com.novell.xml.dom;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.XMLUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

abstract public class NodeImpl implements Node, Cloneable, Comparable
{
    // methods implementing org.w3c.dom.Node

    public String getNodeName()
    { return nodeName; }

    public String getNodeValue() throws DOMException {
        return nodeValue;
    }

    /**
     * Only the four character-data and processing-instruction types accept a value, and only they
     * are checked for read-only state; for any other type the call does nothing.
     */
    public void setNodeValue(String nodeValue) throws DOMException {
        switch (getNodeType()) {
        case CDATA_SECTION_NODE:
        case COMMENT_NODE:
        case PROCESSING_INSTRUCTION_NODE:
        case TEXT_NODE:
            gateModify();
            this.nodeValue = nodeValue;
            break;
        default:
        }
    }

    /**
     * The returned constant indexes the 13-slot allowedChildren table, so it must stay within 0 to
     * 12.
     */
    abstract public short getNodeType();
    
    public Node getParentNode()
    { return parentNode; }
    
    /**
     * A fresh ChildNodeList wrapper is built on each call.
     */
    public NodeList getChildNodes()
    { return new ChildNodeList(this); }

    public Node getFirstChild()
    { return firstChild; }
    
    public Node getLastChild()
    { return lastChild; }
    
    public Node getPreviousSibling()
    { return previousSibling; }
    
    public Node getNextSibling()
    { return nextSibling; }
    
    /**
     * Nodes without attributes return null here; setDeepReadOnly checks for that null before
     * walking attributes.
     */
    public NamedNodeMap getAttributes() {
        return null;
    }
    
    public Document getOwnerDocument()
    { return document; }
    
    /**
     * Moves newChild before refChild, or to the end when refChild is null, and returns newChild. A
     * fragment is returned emptied. Errors: WRONG_DOCUMENT_ERR for null, another implementation or
     * another document; NOT_FOUND_ERR when refChild is not a child here; HIERARCHY_REQUEST_ERR for
     * a disallowed type or an ancestor of this node.
     */
    public Node insertBefore(Node newChild, Node refChild)
        throws DOMException
    {
        // Runs before any other check, so a read-only or locked node rejects every insertion with
        // NO_MODIFICATION_ALLOWED_ERR.
        gateModify();

        if (newChild == null
            || !(newChild instanceof NodeImpl)
            || newChild.getOwnerDocument() != document)
        {
            throw new DOMExceptionImpl(DOMExceptionImpl.WRONG_DOCUMENT_ERR,
                null);
        }

        if (refChild != null) {
            Node parentNodeOfRef = refChild.getParentNode();
            if (parentNodeOfRef == null || parentNodeOfRef != this) {
                throw new DOMExceptionImpl(
                    DOMExceptionImpl.NOT_FOUND_ERR, null);
            }
        }

        // Fragment children are checked together first, so a bad child aborts the call before any
        // child has moved.
        if (newChild.getNodeType() == DOCUMENT_FRAGMENT_NODE) {

            // check all children of the document fragment before
            // moving any of them

            for (Node child = newChild.getFirstChild();
                child != null; child = child.getNextSibling())
            {
                if (!isChildAllowed(child)) {
                    throw new DOMExceptionImpl(
                    DOMExceptionImpl.HIERARCHY_REQUEST_ERR, null);
                }
            }

            // each recursive call moves one child out of the fragment

            Node child;
            // Each insertBefore detaches the child from the fragment, so getFirstChild advances
            // until the fragment is empty. Fragment [a, b] inserted before r gives a, b, r,
            // keeping the original order.
            while ((child = newChild.getFirstChild()) != null) {
                insertBefore(child, refChild);
            }
        }
        else {
            if (!isChildAllowed(newChild)) {
                throw new DOMExceptionImpl(
                DOMExceptionImpl.HIERARCHY_REQUEST_ERR, null);
            }

            // the new child must not be this node or an ancestor of it
            
            for (Node parent = this;
                parent != null; parent = parent.getParentNode())
            {
                if (parent == newChild) {
                    throw new DOMExceptionImpl(
                        DOMExceptionImpl.HIERARCHY_REQUEST_ERR, null);
                }
            }
            
            NodeImpl child = (NodeImpl)newChild;
            Node oldParent = child.getParentNode();

            // Detaching first also covers moving a node within this same parent, since its old
            // links are cleared before new ones are made. removeChild also drops its id, which is
            // registered again below.
            if (oldParent != null) {
                oldParent.removeChild(child);
            }

            // insert node into the list of children

            child.parentNode = this;
            // Read after the detach above, so it never refers to newChild's old position:
            // lastChild when appending, else refChild's current previous sibling.
            NodeImpl prevNode = (refChild == null
                ? lastChild
                : ((NodeImpl)refChild).previousSibling);            
            child.previousSibling = prevNode;
            child.nextSibling = (NodeImpl)refChild;
            
            // prevNode can equal lastChild only when appending, in which case the new child
            // becomes the last child.
            if (prevNode != null) {
                prevNode.nextSibling = child;
                if (prevNode == lastChild) {
                    lastChild = child;
                }
            }
            else {
                // No previous node means the child becomes first; it is also last only when
                // appending to an empty list. Example: appendChild(a) on a childless node sets
                // both firstChild and lastChild to a.
                firstChild = child;
                if (refChild == null) {
                    lastChild = child;
                }
            }
            
            // Completes the two-way link, because nextSibling was already set to refChild above.
            if (refChild != null) {
                ((NodeImpl)refChild).previousSibling = child;
            }

            // check for id attribute and save its value

            if (child.getNodeType() == ELEMENT_NODE) {
                // Registers the element's id attribute value with the owner document so it can be
                // found by id.
                ElementImpl elemChild = (ElementImpl)child;
                Attr idAttribute = elemChild.getIdAttr();
                if (idAttribute != null) {
                    document.addId(elemChild, idAttribute.getNodeValue());
                }
            }

            // invalidate expanded names cache

            if (oldParent == null) {
                // A node that had a parent was already purged by removeChild, so every insertion
                // path ends with a cleared subtree cache.
                child.purgeCachedExpandedNames();
            }
        }
            
        // Also runs after a fragment insert, on top of the increments the individual moves made.
        incChangeCount();
        return newChild;
    }
    
    /**
     * The insertion runs all its checks first, so if it throws, refChild stays in place. The
     * removed refChild is returned.
     */
    public Node replaceChild(Node newChild, Node refChild)
        throws DOMException
    {
        insertBefore(newChild, refChild);
        return removeChild(refChild);
    }
    
    /**
     * Unlinks a direct child and clears its parent and sibling links; NOT_FOUND_ERR if the node is
     * not a child of this node.
     */
    public Node removeChild(Node removeChild)

        throws DOMException
    {
        gateModify();

        Node nodeParent = removeChild.getParentNode();
        if (nodeParent == null || nodeParent != this) {
            throw new DOMExceptionImpl(DOMExceptionImpl.NOT_FOUND_ERR, null);
        }

        NodeImpl child = (NodeImpl)removeChild;
        child.parentNode = null;

        // Example: removing b from a, b, c leaves firstChild and lastChild unchanged and links a
        // to c both ways.
        if (firstChild == child) {
            firstChild = child.nextSibling;
        }

        if (lastChild == child) {
            lastChild = child.previousSibling;
        }

        if (child.previousSibling != null) {
            child.previousSibling.nextSibling = child.nextSibling;
        }

        if (child.nextSibling != null) {
            child.nextSibling.previousSibling = child.previousSibling;
        }

        child.previousSibling = null;
        child.nextSibling = null;

        // The count rises from this node upward, since the child's parentNode is already null.
        // Views such as TagNameNodeList compare these counts to know when to rebuild.
        incChangeCount();
        // The detached subtree's cached expanded names are dropped so they are worked out again in
        // whatever context it next joins.
        child.purgeCachedExpandedNames();

        // forget the id of a removed element

        if (removeChild.getNodeType() == ELEMENT_NODE) {
            // Removes the id entry by its value, undoing the addId made on insertion.
            Attr idAttribute = ((ElementImpl)removeChild).getIdAttr();
            if (idAttribute != null) {
                document.removeId(idAttribute.getNodeValue());
            }
        }

        return removeChild;
    }
    
    public Node appendChild(Node newChild)
        throws DOMException
    {
        return insertBefore(newChild, null);
    }
    
    public boolean hasChildNodes()
    { return firstChild != null; }
    
    /**
     * Object.clone copies every field, so the copy shares name, namespace, document, cached
     * expanded name, order value and position. Tree links are then cleared and the own read-only
     * flag reset. A deep copy appends a recursive clone of each child through insertBefore, so a
     * locked document makes this throw.
     */
    public Node cloneNode(boolean deep) {

        NodeImpl newNode;
        try {
            newNode = (NodeImpl)clone();
        }
        catch (CloneNotSupportedException ce) {
            throw new RuntimeException(ce.toString());  // should never happen, the class implements Cloneable
        }

        newNode.parentNode = null;
        newNode.firstChild = null;
        newNode.lastChild = null;
        newNode.previousSibling = null;
        newNode.nextSibling = null;
        newNode.readonly = false;
        
        if (deep) {
            for (Node child = getFirstChild();
                 child != null; child = child.getNextSibling())
            {
                newNode.insertBefore(child.cloneNode(true), null);
            }
            
            return newNode;
        }
        else {
            return newNode;
        }
    }
    
    /**
     * Merges runs of adjacent text children and recurses into element children and their
     * attributes. Example: text "a", "b", "c" becomes "ab" after the first merge. Pointing
     * nextChild back at the merged node makes the loop look at it again, giving "abc".
     */
    public void normalize() {
        for (Node child = getFirstChild(); child != null;) {
            Node nextChild = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE
                              && nextChild != null
                              && nextChild.getNodeType() == Node.TEXT_NODE) {
                ((Text)child).appendData(nextChild.getNodeValue());
                removeChild(nextChild);
                // look at the merged text node again
                nextChild = child;
            }
            else if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Attribute nodes may hold text and entity-reference children, so they are
                // normalized too.
                NamedNodeMap attrs = ((Element)child).getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    attrs.item(j).normalize();
                }
                ((Element)child).normalize();
            }
            child = nextChild;
        }
    }
    
    public boolean isSupported(String feature, String version)
        { return DOMImplementationImpl.checkFeature(feature, version); }
    
    /**
     * A null localName means names have not been resolved yet. In smart-namespace mode they are
     * resolved on demand; if resolution fails they stay null, and it is tried again on the next
     * call.
     */
    public String getNamespaceURI() {

        if (localName == null
            && document.getSmartNS()
            && (getNodeType() == Node.ELEMENT_NODE
                || getNodeType() == Node.ATTRIBUTE_NODE))
        {
            fetchNamespacesFromDecls(false);
        }

        return namespaceURI;
    }
    
    public String getPrefix() {

        if (localName == null
            && document.getSmartNS()
            && (getNodeType() == Node.ELEMENT_NODE
                || getNodeType() == Node.ATTRIBUTE_NODE))
        {
            fetchNamespacesFromDecls(false);
        }

        return prefix;
    }
    
    /**
     * The read-only check comes before the type switch, so other node types may still throw here
     * even though nothing changes.
     */
    public void setPrefix(String prefix) throws DOMException {
        gateModify();

        switch (getNodeType()) {
            case ELEMENT_NODE:
            case ATTRIBUTE_NODE:
                // Rebuilds the qualified name from the part after the first colon. Example:
                // nodeName "a:b" with prefix "c" gives "c:b", and a null prefix gives "b".
                String localNameStr = nodeName;
                int colonPos = nodeName.indexOf(':');
                if (colonPos != -1) {
                    localNameStr = localNameStr.substring(colonPos + 1);
                }
                
                if (prefix != null) {
                    localNameStr = prefix + ":" + localNameStr;
                }

                // Checked against the current namespace URI before any field changes, so a failed
                // check leaves the node untouched.
                checkNameNS(namespaceURI, localNameStr,
                        getNodeType() == Node.ATTRIBUTE_NODE);

                this.prefix = prefix;
                this.nodeName = localNameStr;
                break;

            default:
        }
    }
    
    public String getLocalName() {

        if (localName == null
            && document.getSmartNS()
            && (getNodeType() == Node.ELEMENT_NODE
                || getNodeType() == Node.ATTRIBUTE_NODE))
        {
            fetchNamespacesFromDecls(false);
        }

        return localName;
    }

    public boolean hasAttributes()
        { return getNodeType() == Node.ELEMENT_NODE
            && ((Element)this).getAttributes().getLength() > 0; }
    
    // DOM Level 3 methods

    public short compareDocumentPosition(Node other) throws DOMException {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    /**
     * Elements, fragments, entities and entity references give the text of their descendants
     * (comments and processing instructions left out); documents, doctypes and notations null.
     */
    public String getTextContent() throws DOMException {
        // The default branch covers text, CDATA, comment, processing-instruction and attribute
        // nodes. Example: an element holding text "a", a comment and an element with text "b"
        // gives "ab".
        switch (getNodeType()) {
        case DOCUMENT_NODE:
        case DOCUMENT_TYPE_NODE:
        case NOTATION_NODE:
            return null;
        case ELEMENT_NODE:
        case ENTITY_NODE:
        case ENTITY_REFERENCE_NODE:
        case DOCUMENT_FRAGMENT_NODE:
            StringBuffer buffer = new StringBuffer();
            for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != COMMENT_NODE
                    && child.getNodeType() != PROCESSING_INSTRUCTION_NODE)
                {
                    buffer.append(child.getTextContent());
                }
            }
            return buffer.toString();
        default:
            return getNodeValue();
        }
    }

    public void setTextContent(String textContent) throws DOMException {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    public boolean isSameNode(Node other) {
        return other == this;
    }

    /**
     * Always returns null, whatever URI is given.
     */
    public String lookupPrefix(String namespaceURI) {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    public String lookupNamespaceURI(String prefix) {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    public boolean isEqualNode(Node other) {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    /**
     * Returns this node itself, not a separate object, when the feature check passes.
     */
    public Object getFeature(String feature, String version) {
        return isSupported(feature, version) ? this : null;
    }

    /** User data is not kept. */
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return null;
    }

    public Object getUserData(String key) {
        return null;
    }

    // additional methods not defined in the standard but handled by all nodes

    public void setReadOnly(boolean ro) {
        // Affects only this node; setDeepReadOnly also walks children and attributes recursively.
        this.readonly = ro;
    }

    public void setDeepReadOnly(boolean ro) {
        this.readonly = ro;
        for (Node child = this.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            ((NodeImpl)child).setDeepReadOnly(ro);    
        }
        NamedNodeMap attrNodes = this.getAttributes();
        if (attrNodes != null) {
            for (int i = 0; i < attrNodes.getLength(); i++) {
                ((NodeImpl)attrNodes.item(i)).setDeepReadOnly(ro);
            }
        }
    }

    /**
     * A locked owner document makes every one of its nodes read-only, whatever this node's own
     * flag says.
     */
    public boolean isReadOnly() {
        return (readonly || document.isLocked());
    }

    /**
     * A node with no owner document is taken to be a Document itself, so a non-document with a
     * null owner throws ClassCastException. Nodes from other documents or implementations are
     * ordered by DocumentOrderComparator.compareDocs.
     */
    public int compareTo(Object other) {
        if (! (other instanceof Node)) throw new ClassCastException();
        Node otherNode = (Node)other;
        Document docThis = this.getOwnerDocument();
        Document docOther = otherNode.getOwnerDocument();
        
        if (docThis == null) {
            docThis = (Document)this;
        }
        if (docOther == null) {
            docOther = (Document)otherNode;
        }
        
        if ((!(otherNode instanceof NodeImpl)) || (docThis != docOther)) {
            return DocumentOrderComparator.compareDocs(docThis, docOther);
        }
        else {
            
            // tell document containing us to make sure that document order values 
            // are up-to-date
            
            ((DocumentImpl)docThis).updateDocumentOrder();
            
            // The double difference is reduced to its sign. Example: 2.5 against 3.0 gives -0.5,
            // so -1.
            double orderDelta = documentOrderVal - ((NodeImpl)otherNode).documentOrderVal;
            return ((orderDelta < 0.0) ? -1 : ((orderDelta > 0.0) ? 1 : 0));
        }
    }
    
    public double getDocumentOrder() {
        return documentOrderVal;
    }
    
    public void setDocumentOrder(double order) {
        documentOrderVal = order;
    }
    
    public void setXPathBehavior(boolean flag) {
        xpathBehavior = flag;
    }

    /**
     * Built once and cached until purgeCachedExpandedNames clears it. Elements and attributes that
     * are not namespace declarations resolve through ExpandedQName(this). All other nodes,
     * namespace declarations included, get their node name with empty URI and prefix.
     */
    public ExpandedQName getExpandedName() {

        if (expandedName == null) {
            short nodeType = getNodeType();
            String nodeName = getNodeName();
            setXPathBehavior(true);

            if (nodeType == Node.ELEMENT_NODE
                || (nodeType == Node.ATTRIBUTE_NODE
                    && !XMLUtil.isNamespaceDecl(nodeName)))
            {
                expandedName = new ExpandedQName(this);
            }
            else {
                expandedName = new ExpandedQName("", nodeName, "");
            }
        }
        
        return expandedName;
    }
    
    public void setBaseURI(String baseURI)
        throws DOMException
    {
        //check if the node is read only
        
        gateModify();
        this.baseURI = baseURI;
    }
    
    /**
     * Without an explicit value, the nearest ancestor with one set through setBaseURI supplies it.
     * Example: parent set to x, child unset, so the child reports x; null if no ancestor has one.
     */
    public String getBaseURI()
    {
        if (baseURI == null)
        {
            NodeImpl parent = parentNode;
            while (parent !=null && parent.baseURI == null)
            {
                parent = parent.parentNode;
            }
            if (parent != null)
            {
                return parent.baseURI;
            }
            else return null;
        }
        else
        {
            return baseURI;
        }
    }
    
    /** Sets the column number. */
    public void setColumnNumber(int columnNumber) {
        column = columnNumber;
    }

    /** Returns the column number. */
    public int getColumnNumber() {
        return column;
    }

    /** Sets the line number. */
    public void setLineNumber(int lineNumber) {
        line = lineNumber;
    }

    /** Returns the line number. */
    public int getLineNumber() {
        return line;
    }
    
    public String toString() {
        // The static toStringSerializes flag picks between full serialization through DOMWriter
        // and the short comma-separated form.
        if (toStringSerializes) {
            try {
                StringWriter stringWriter = new StringWriter();
                DOMWriter writer = new DOMWriter((Node)this, stringWriter);
                writer.write();
                return stringWriter.toString();
            }
            catch (java.io.IOException ioex) {
                // unlikely in a StringWriter
                return getNodeName() + ',' + getNamespaceURI() + ',' + getNodeValue();
            }
        }
        else {
            // a null namespace URI or node value is appended as "null"
            return getNodeName() + ',' + getNamespaceURI() + ',' + getNodeValue();
        }
    }

    // Fills in localName, namespaceURI, and prefix from nodeName and declarations in context.
    // If also_set_local is true, does the same for the attributes and descendants as well.
    public boolean fetchNamespacesFromDecls(boolean also_set_local) {

        // Returns true when this node or any attribute or descendant reached had its names filled
        // in by this call.
        boolean locals_set = false;
        boolean subtree_changed = false;
        short node_type = getNodeType();
        
        if ((node_type == Node.ATTRIBUTE_NODE
             || node_type == Node.ELEMENT_NODE)
            && localName == null)
        {
            // May compute and cache the expanded name, which also sets xpathBehavior.
            ExpandedQName expName = getExpandedName();
            String nsuri = expName.getNamespaceURI();
            // If the expanded name reports the URI as UNKNOWN_NAMESPACE, the names stay null.
            if (!nsuri.equals(ExpandedQName.UNKNOWN_NAMESPACE)) {

                String local = expName.getLocalPart();
                String pref = expName.getPrefix();
                if (node_type == Node.ATTRIBUTE_NODE
                    && XMLUtil.isNamespaceDecl(nodeName))
                {
                    // Namespace-declaration attributes always get the XMLNS namespace, whatever
                    // URI the expanded name reported.
                    nsuri = NamespaceName.XMLNS_NAMESPACE.getString();
                }

                try {
                    // Empty prefix and URI become null before validation. Example: "a:b" with an
                    // empty URI becomes null, so with name checks on it fails with NAMESPACE_ERR
                    // and no names are set.
                    if (pref.length() == 0) {
                        pref = null;
                    }
                    if (nsuri.length() == 0) {
                        nsuri = null;
                    }
                    // Validation comes before any assignment, so the three name fields are either
                    // all set together or left null.
                    checkNameNS(nsuri, nodeName, node_type == Node.ATTRIBUTE_NODE);
                    localName = local;
                    prefix = pref;
                    namespaceURI = nsuri;
                    locals_set = true;
                }

                // if we couldn't check name succesfully, just leave
                // the name members as nulls

                catch (DOMException e) { }
            }
        }

        if (also_set_local) {
            switch (node_type) {
            case Node.ELEMENT_NODE:
                NamedNodeMap attrs = this.getAttributes();
                int i = 0;
                AttrImpl attr;
                // Reads attributes until item returns null instead of using getLength; a
                // NamedNodeMap returns null past its end.
                while ((attr = (AttrImpl)attrs.item(i++)) != null) {
                    boolean attr_changed = attr.fetchNamespacesFromDecls(false);
                    subtree_changed = attr_changed || subtree_changed;
                }
                // fall through into next case...
            case Node.ENTITY_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.DOCUMENT_NODE:
                for (Node child = getFirstChild();
                    child != null; child = child.getNextSibling())
                {
                    boolean child_changed = ((NodeImpl)child).fetchNamespacesFromDecls(true);
                    subtree_changed = child_changed || subtree_changed;
                }
                break;
            default:
            }
        }

        // Children's increments already climb through this node via parentNode, so the extra
        // increment is made only when nothing below reported a change.
        if (locals_set && !subtree_changed) {
            incChangeCount();
        }

        return locals_set || subtree_changed;
    }

    // constructors and initialization

    protected NodeImpl(DocumentImpl document, String nodeName, String nodeValue) {
        // Only a DocumentImpl passing null becomes its own owner; any other node given null has no
        // owner document.
        this.document = (document != null)
            ? document
            : ((this instanceof DocumentImpl) ? (DocumentImpl)this : null);
        this.nodeName = nodeName;
        this.nodeValue = nodeValue;
    }

    protected NodeImpl(DocumentImpl document, String namespaceURI,
        String qualifiedName, String nodeValue)
    {
        // Here a null document is always cast to DocumentImpl, so other node types must pass a
        // real document.
        this.document = (document != null) ? document : (DocumentImpl)this;
        this.namespaceURI = namespaceURI;
        this.nodeName = qualifiedName;
        // Splits at the first colon. Example: "x:y" gives prefix x and local name y, while "y"
        // gives a null prefix and local name y. Because localName is then non-null, the lazy
        // namespace lookup in the getters never runs for such nodes.
        int colonIx = this.nodeName.indexOf(':');
        if (colonIx != -1) {
            prefix = this.nodeName.substring(0,colonIx);
            localName = this.nodeName.substring(colonIx+1);
        }
        else {
            localName = qualifiedName;
        }
        this.nodeValue = nodeValue;
    }

    // methods to check generic node attributes

    protected boolean isChildAllowed(Node newChild) {
        // Looks up this node type's row and tests the child type's bit. Example: the attribute row
        // has bits 3 (text) and 5 (entity reference) only, so an element child (bit 1) is refused.
        return (allowedChildren[getNodeType()] & (1 << newChild.getNodeType())) != 0;
    }

    /**
     * Recurses up parentNode, so each ancestor's count grows by one for every change beneath it.
     */
    protected void incChangeCount() {
        ++changeCount;
        if (parentNode != null) {
            parentNode.incChangeCount();
        }
    }

    protected int getChangeCount() {
        return changeCount;
    }
    
    protected void gateModify()
        throws DOMException
    {
        if (isReadOnly()) {
            throw new DOMExceptionImpl(DOMExceptionImpl.NO_MODIFICATION_ALLOWED_ERR, null);
        }
    }

    protected void checkName(String name)
        throws DOMException
    {
        // Names are tested only when the owner document has name checking on; otherwise any string
        // passes.
        if (document.checkNames()) {
            if (!XMLUtil.isXMLName(name)) {
                throw new DOMExceptionImpl(DOMExceptionImpl.INVALID_CHARACTER_ERR, null);
            }
        }
    }

    /**
     * Checks a qualified name against namespace rules, only when name checking is on. A prefix
     * needs a URI. "xml" needs the XML namespace, and for attributes "xmlns" needs the XMLNS
     * namespace. An attribute's local part may not be "xmlns". An unprefixed attribute with a URI
     * must be "xmlns" bound to the XMLNS namespace, while unprefixed elements accept any URI.
     */
    protected void checkNameNS(String nsURI, String qualifiedName, boolean attr)
        throws DOMException
    {
        checkName(qualifiedName);
        if (document.checkNames()) {
            if (!XMLUtil.isQName(qualifiedName)) {
                throw new DOMExceptionImpl(DOMExceptionImpl.NAMESPACE_ERR, null);
            }

            int colonIndex = qualifiedName.indexOf(':');
            if (colonIndex != -1) {
                if (nsURI == null) {
                    throw new DOMExceptionImpl(DOMExceptionImpl.NAMESPACE_ERR, null);
                }
                
                String pref = qualifiedName.substring(0, colonIndex);
                String local = qualifiedName.substring(colonIndex + 1);

                if (pref.equals(xmlPrefix)
                    && !nsURI.equals(NamespaceName.XML_NAMESPACE.getString()))
                {
                    throw new DOMExceptionImpl(DOMExceptionImpl.NAMESPACE_ERR, null);
                }

                if (attr
                    && ((pref.equals(xmlnsPrefix)
                        && !nsURI.equals(NamespaceName.XMLNS_NAMESPACE.getString()))
                        || local.equals(xmlnsPrefix)))
                {
                    throw new DOMExceptionImpl(DOMExceptionImpl.NAMESPACE_ERR, null);
                }
            }
            else {
                if (!XMLUtil.isNCName(qualifiedName)) {
                    throw new DOMExceptionImpl(DOMExceptionImpl.NAMESPACE_ERR, null);
                }

                if (attr
                    && nsURI != null 
                    && (!qualifiedName.equals(xmlnsPrefix)
                        || !nsURI.equals(NamespaceName.XMLNS_NAMESPACE.getString())))
                {
                    throw new DOMExceptionImpl(DOMExceptionImpl.NAMESPACE_ERR, null);
                }
            }
        }
    }

    /**
     * Only document type nodes may be moved to another owner; every other type throws
     * WRONG_DOCUMENT_ERR.
     */
    protected void setOwnerDocument(DocumentImpl doc) throws DOMException {
        if (this.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
            throw new DOMExceptionImpl(DOMExceptionImpl.WRONG_DOCUMENT_ERR, null);
        }
        this.document = doc;
    }

    /**
     * Clears the cache on this node and all descendants through child links; attributes are not
     * visited.
     */
    protected void purgeCachedExpandedNames() {

        expandedName = null;
        for (NodeImpl child = firstChild;
            child != null; child = child.nextSibling) {
            child.purgeCachedExpandedNames();
        }
    }

    // instance data members

    protected String nodeName = null;
    protected String nodeValue = null;
    
    /**
     * Counts changes in this node's subtree, raised by incChangeCount.
     */
    protected int changeCount = 0;
    
    protected DocumentImpl document = null;
    protected NodeImpl parentNode = null;
    protected NodeImpl firstChild = null;
    protected NodeImpl lastChild = null;
    protected NodeImpl nextSibling = null;
    protected NodeImpl previousSibling = null;

    protected String namespaceURI = null;
    /**
     * Null signals that namespace names have not been resolved yet, which the lazy getters test.
     */
    protected String localName = null;
    protected String prefix = null;
    protected ExpandedQName expandedName;

    /**
     * Set by the owning document's order update and compared by compareTo.
     */
    protected double documentOrderVal = 0.0;
    protected boolean xpathBehavior = false;
    
    /**
     * This node's own flag; isReadOnly also consults the document lock.
     */
    private boolean readonly = false;
    /**
     * Holds only an explicitly set value; getBaseURI inherits from ancestors when this is null.
     */
    protected String baseURI = null;
    private int line, column;

    // types of all allowed children for each node

    protected static int[] allowedChildren = new int[13];
    static {
        // Rows are indexed by parent type and bits by child type. Rows never set stay 0, so text,
        // comment and similar nodes take no children. The document row has no bit for document
        // type nodes.
        allowedChildren[DOCUMENT_NODE] =
            (1 << ELEMENT_NODE) |
            (1 << TEXT_NODE) |
            (1 << CDATA_SECTION_NODE) |
            (1 << PROCESSING_INSTRUCTION_NODE) |
            (1 << COMMENT_NODE);
        allowedChildren[ATTRIBUTE_NODE] =
            (1 << TEXT_NODE) |
            (1 << ENTITY_REFERENCE_NODE);
        allowedChildren[ELEMENT_NODE] =
            (1 << ELEMENT_NODE) |
            (1 << TEXT_NODE) |
            (1 << CDATA_SECTION_NODE) |
            (1 << ENTITY_REFERENCE_NODE) |
            (1 << PROCESSING_INSTRUCTION_NODE) |
            (1 << COMMENT_NODE);
        // The chained assignment gives all three types the same mask as an element.
        allowedChildren[ENTITY_REFERENCE_NODE] =
        allowedChildren[ENTITY_NODE] =
        allowedChildren[DOCUMENT_FRAGMENT_NODE] = allowedChildren[ELEMENT_NODE];
    }

    /**
     * Compared against name prefixes in checkNameNS.
     */
    protected static final String xmlPrefix = "xml";
    protected static final String xmlnsPrefix = "xmlns";

    /** If true, <code>NodeImpl.toString</code> uses a <code>DOMWriter</code>
     * to produce a <code>String</code> for this node. If false (default setting),
     * <code>toString</code> returns a three-field, comma-separated
     * <code>String</code> with the node name, namespace URI, and node value. */
    public static boolean toStringSerializes = false;
}
