/*
 * Parses a rename command. remove-old-name is read into a _Boolean, and the new-name and
 * association children are recorded through setNewName and setAssociation, which keep the first of
 * each and count them all. When the document validates, validate then checks the counts and the
 * flag. Getters read attributes or the parsed fields through Lib, and the setters and append
 * methods write straight to the DOM.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.List;

import org.w3c.dom.Element;

public class XDSRenameElement extends ElementImpl
  implements CommandElement, AssociationElementParent
{
	/**
	 * Serves both as the value used when the attribute is absent and as the starting value set by
	 * init, so an unspecified remove-old-name means true.
	 */
	private static final _Boolean DEFAULT_REMOVE_OLD_NAME = _Boolean.TRUE;
    private XDSAssociationElement association;
	private XDSNewNameElement newName;
	
    private _Boolean removeOldName;
    private int noOfAssociations;
    private int noOfNewNames;

    XDSRenameElement(Element myElement, DocumentImpl myDocument) throws XDSParseException
    {
    	super(myElement, myDocument);
    	// init resets the defaults and counters before parsing, since setNewName and
    	// setAssociation increment the counters. validate runs last so it sees the final counts.
    	init();
    	parseAttributes();
        parseChildNodes();
    	
    	validate();
    }
    
    XDSRenameElement(DocumentImpl myDocument, Element myParentElement)
    {
        super(myDocument, myParentElement, "rename");
    }

    private void init()
    {
		removeOldName = DEFAULT_REMOVE_OLD_NAME;
        association = null;
		newName = null;
		
        noOfAssociations = 0;
    	noOfNewNames = 0;
    }

    private void parseAttributes() 
    {
        removeOldName = _Boolean.getBoolean(attributeValueGet("remove-old-name"), DEFAULT_REMOVE_OLD_NAME);
    }

    protected void validate() throws XDSParseException
    {
	    if (document.validate)
	    {
	        Lib.AssociationElementParent_validate(this, association, noOfAssociations, true);
	    
	        // A missing new-name is reported before a duplicate one, so no new-name gives
	        // NoElement and two give DuplicateElement. The remove-old-name check runs after both.
	        if (newName == null)
	            throw new XDSParseException(Errors.NoElement("new-name"));
	        else if (noOfNewNames > 1)
	            throw new XDSParseException(Errors.DuplicateElement("new-name"));
	            
	        if (removeOldName.equals(_Boolean.ILLEGAL))
	            throw new XDSParseException(Errors.BadBooleanType(removeOldName.toString()));
	    }
    }
	
    public List childElements() 
    {
    	return super.childElements();
    }

    public String getClassName()
    {
        return Lib.GetAttributeValue(this, "class-name");
    }

    public String getSrcDN()
    {
		return Lib.CommandElement_getSrcDN(this);
    }

    public String getQualifiedSrcDN()
    {
		return Lib.CommandElement_getQualifiedSrcDN(this);
    }

    public String getQualifiedOldSrcDN()
    {
        return Lib.GetAttributeValue(this, "qualified-old-src-dn");
    }

	public String getSrcEntryID()
	{
		return Lib.CommandElement_getSrcEntryID(this);
	}

    public String getEventID()
    {
		return Lib.CommandElement_getEventID(this);
    }
    
	public String getOldSrcDN()
    {
    	return Lib.GetAttributeValue(this, "old-src-dn");
    }

    public boolean getRemoveOldName()
    {
		return Lib.GetValue(this, removeOldName);
    }

	public XDSNewNameElement extractNewNameElement()
    {
    	Lib.CheckContext(document.context, 0);
    	return newName;
    }
    
	public String extractNewNameText() 
	{
		return Lib.GetText(this, newName);  
    }

	public XDSAssociationElement extractAssociationElement()
    {
		return Lib.AssociationElementParent_associationElement(this, association);    	
    }
    
    public String extractAssociationText()
    {
		return Lib.TextParent_extractText(this, association);
    }
	
    /**
     * Keeps the first new-name and counts every one; with two children, newName is the first and
     * noOfNewNames is 2.
     */
    private void setNewName(XDSNewNameElement nn)
    {
    	if (newName == null)
    		newName = nn;
    	
    	noOfNewNames++;
    }

    private void setAssociation(XDSAssociationElement association)
    {
        if (this.association == null)
            this.association = association;
            
        noOfAssociations++;
    }
    
    protected ElementImpl parseChildElement(Element childElement, String tagName,
		 	int position, int noOfElements) throws XDSParseException
    {
	    // Only new-name and association are recognised, and any other tag leaves child null.
	    ElementImpl child = null;
    
	    if ("new-name".equals(tagName))
	    {
	        child = new XDSNewNameElement(childElement, document);
	        setNewName((XDSNewNameElement)child);
	    }
        else if ("association".compareTo(tagName) == 0)
        {
            child = new XDSAssociationElement(childElement, document);
            setAssociation((XDSAssociationElement)child);
        }
    
    	return child;
    }
	
	public XDSNewNameElement appendNewNameElement(String someName)
	{
		Lib.CheckContext(document.context, 1);
		// The local newName shadows the field, so the element is added to the DOM while the
		// newName field and its counter stay unchanged.
		XDSNewNameElement newName = new XDSNewNameElement(document, element);
		newName.appendText(someName);

		return newName;
	}

    public void setSrcDN(String dn)
    {
        attributeValueSet("src-dn", dn);
    }

	/**
	 * Writes only the attribute; removeOldName, read once during parsing, keeps its old value.
	 */
	public void setRemoveOldName(boolean value)
	{
		attributeValueSet("remove-old-name", DTD.GetStringValue(value));
	}

    public void setClassName(String name)
    {
        attributeValueSet("class-name", name);
    }

    public void setEventID(String id)
    {
        attributeValueSet("event-id", id);
    }

    public void setOldSrcDN(String dn)
    {
        attributeValueSet("old-src-dn", dn);
    }

	public void setDestDN(String dn)
	{
		attributeValueSet("dest-dn", dn);
	}
	
	public void setDestEntryID(String id)
	{
		attributeValueSet("dest-entry-id", id);
	}

	public XDSAssociationElement appendAssociationElement(String association)
	{
		return Lib.AssociationElementParent_appendAssociationElement(this, association);
	}
}
