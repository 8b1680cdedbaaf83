/*
 * Notation node holding a name and public and system identifiers set at construction.
 */
package com.novell.xml.dom;

import org.w3c.dom.Notation;

public class NotationImpl extends NodeImpl
    implements Notation
{
    public short getNodeType()
        { return NOTATION_NODE; }
    
    public String getPublicId()
    { return publicId; }
    
    public String getSystemId()
    { return systemId; }
    
    // constructor
    
    protected NotationImpl(DocumentImpl document,
                           String name, String publicId, String systemId)
    {
        // A notation has no value, so null is passed as the value.
        super(document, name, null);
        this.publicId = publicId;
        this.systemId = systemId;
    }

    // class data

    private String publicId;
    private String systemId;
}
