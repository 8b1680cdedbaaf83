/*
 * Represents a document type declaration. The name is the node name, the public id, system id and
 * internal subset are kept as plain strings, and entities and notations are held in two named maps
 * owned by this node. cloneNode gives the clone maps that cloneThis builds for the clone instead
 * of this node's maps.
 */
package com.novell.xml.dom;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocumentTypeImpl
        extends NodeImpl
        implements DocumentType {
    public short getNodeType() {
        return DOCUMENT_TYPE_NODE;
    }

    public Node cloneNode(boolean deep) {
        DocumentTypeImpl result = (DocumentTypeImpl) super.cloneNode(deep);

        result.notations = notations.cloneThis(result);
        result.entities = entities.cloneThis(result);

        return result;
    }

    public String getName() {
        return getNodeName();
    }

    public NamedNodeMap getEntities() {
        return entities;
    }

    public NamedNodeMap getNotations() {
        return notations;
    }

    /**
     * Changes the value returned by both getName and getNodeName.
     */
    public void setName(String name) {
        nodeName = name;
    }

    /**
     * DocumentImpl.setDocumentType accepts a doctype only while its owner is null.
     */
    protected DocumentTypeImpl(DocumentImpl ownerDocument, String name, String publicId, String systemId,
            String internalSubset) {
        super(ownerDocument, name, null);

        this.publicId = publicId;
        this.systemId = systemId;
        this.internalSubset = internalSubset;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getInternalSubset() {
        return internalSubset;
    }

    public void setInternalSubset( String value) {
        internalSubset = value;
    }

    private String publicId, systemId, internalSubset;

    private NamedNodeMapImpl entities = new NamedNodeMapImpl(this);
    private NamedNodeMapImpl notations = new NamedNodeMapImpl(this);
}
