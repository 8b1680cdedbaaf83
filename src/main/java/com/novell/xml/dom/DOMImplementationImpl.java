package com.novell.xml.dom;

import com.novell.xml.util.XMLUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
* Implementation of the DOMImplementation interface.
*/

public class DOMImplementationImpl implements DOMImplementation {
    
    // ---------------------------------------------------------------------------
    // DOMImplementation methods    
    
    /** Is this DOM implementation able to support the specified feature? */
    public boolean hasFeature(String feature, String version) {
        return checkFeature(feature, version);
    }
    
    
    /**
    * Create a DOM DocumentType object.
    * @param qualifiedName can be a namespace qualified XML name.
    * @param publicId The Public ID for this Document Type. 
    * @param systemId The System ID for this Document Type. 
    * @return The newly created DocumentType. 
    * @exception DOMException This method raises a DOMException with error 
    * code if the qualified name is malformed.
    */
    public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) throws DOMException {
        // The name must be a legal XML name and a legal qualified name.
        if (!XMLUtil.isXMLName(qualifiedName)) {
            throw new DOMExceptionImpl(DOMException.INVALID_CHARACTER_ERR, null);
        }
        
        // The name must also be namespace-well-formed, or NAMESPACE_ERR is raised.
        if (XMLUtil.isQName(qualifiedName)) {
            return new DocumentTypeImpl(null, qualifiedName, publicId, systemId, null);
        }
        throw new DOMExceptionImpl(DOMException.NAMESPACE_ERR, null);
    }
    
    /**
    * Create a DOM implementation specific XML Document object.  The only supported
    * subset of XML is namespace-qualified XML. If DocumentType is specified in the
    * input, it must be created by createDocumentType method.
    * @param namespaceURI the namespace for the document's
    * document element as an absolute URI with optional fragment identifier.
    * @param qualifiedName of the document element.  If null, then the
    * document has no document element.
    * @param doctype the object (or null) to use for the DocumentType of
    * this document.
    * @return a DOM Document object to use as container for data.
     * @throws DOMException
     */
    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws DOMException {
        DocumentImpl doc = DocumentImpl.newDocument();
        
        if (doctype != null) {
            // Only doctypes from this implementation can be attached.
            if (!(doctype instanceof DocumentTypeImpl)) {
                throw new DOMExceptionImpl(DOMException.WRONG_DOCUMENT_ERR, null);
            }
            doc.setDocumentType((DocumentTypeImpl) doctype);
        }
        
        if (qualifiedName != null)
            doc.appendChild(doc.createElementNS(namespaceURI, qualifiedName));
        return doc;
    }
    
    // ---------------------------------------------------------------------------
    // Convenience methods
    
    public Object getFeature(String feature, String version) {
        return checkFeature(feature, version) ? this : null;
    }
    
    /**
    * Return the shared instance of the domImplementation object, creating
    * it on first use.
    */
    public static DOMImplementation getDOMImplementation() {
        // This lazy creation is unsynchronized, so concurrent first calls may build more than one
        // instance.
        if (domImplementation == null) {
            domImplementation = new DOMImplementationImpl();
        }
        return domImplementation;
    }
    
    // ---------------------------------------------------------------------------
    // Implementation methods
    
    /**
    * Does the DOM implementation support the specified interface and
    * version?
    */
    protected static boolean checkFeature(String feature, String version) {
        // versions: null (any), 1.0, 2.0
        // features: XML (required), Core (required)
        if (feature.equalsIgnoreCase("XML") || feature.equalsIgnoreCase("Core")) {
            // no specific version, any version works
            return (version == null || version.length() == 0 || version.equals("1.0") || version.equals("2.0"));
        }
        // Any other feature name is unsupported, whatever the version. The feature must be
        // non-null.
        return false;
    }
    
    // ---------------------------------------------------------------------------
    // Private methods and variables
    /** Private constructor for singleton. */
    private DOMImplementationImpl() {
    }
    
    // the global instance for use in getDOMImplementation()
    private static DOMImplementationImpl domImplementation = null;
}
