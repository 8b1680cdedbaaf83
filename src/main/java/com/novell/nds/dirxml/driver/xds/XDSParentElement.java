package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 * The &lt;parent&gt; element identifies the source DN of a parent.
 * <br><br><b>XML Form:</b>
 * <pre>&lt;!ELEMENT <b>parent</b> (association)&gt;
 * &lt;!ATTLIST <b>parent</b>
 *    src-dn               CDATA
 * &gt;</pre>
 */
public class XDSParentElement extends ElementImpl implements AssociationElementParent
{
	private XDSAssociationElement association;
	private int noOfAssociations;

	XDSParentElement(Element myParentElement, DocumentImpl myDocument)
		throws XDSParseException
	{
		super(myParentElement, myDocument);
		// init, then parse, then validate: validate checks the association count gathered while
		// parsing the children.
		init();
		parseChildNodes();
		validate();
	}

	XDSParentElement(DocumentImpl myDocument, Element myParentElement)
	{
		super(myDocument, myParentElement, "parent");
	}

	private void init()
	{
		association			= null;
		noOfAssociations	= 0;
	}

	private void validate()
		throws XDSParseException
	{
		if (document.validate)
		{
			// The last argument is true only when the document context is 1.
			Lib.AssociationElementParent_validate(this, association, noOfAssociations, (document.context == 1));
		}
	}

	// ATTRIBUTE METHODS

/**
 * Returns the value of the src-dn attribute.
 */
	public String getSrcDN()
	{
		return Lib.GetAttributeValue(this,"src-dn");

	}

/**
 * Returns the value of the qualified-src-dn attribute.
 */
	public String getQualifiedSrcDN()
	{
		return Lib.GetAttributeValue(this,"qualified-src-dn");

	}


	public XDSAssociationElement extractAssociationElement()
	{
		return Lib.AssociationElementParent_associationElement(this, association);
	}

	public String extractAssociationText()
	{
		return Lib.TextParent_extractText(this,association);
	}

	private void setAssociation(XDSAssociationElement someAssociation)
	{
		// Only the first association is kept; later ones just raise the count, so validate can
		// tell that there was more than one.
		if (association == null)
		{
			association = someAssociation;
		}
		++noOfAssociations;
	}

	// PARSE METHODS
	protected ElementImpl parseChildElement(
		Element	childElement,
		String	tagName,
		int		position,
		int		noOfElements)
		throws XDSParseException
	{
		ElementImpl	child	= null;

		// Any other tag yields a null child.
		if ("association".compareTo(tagName) == 0)
		{
			child	= new XDSAssociationElement(childElement, document);
			setAssociation((XDSAssociationElement) child);
		}
		return child;
	}

	public void setSrcDN(String	someDN)
	{
		super.attributeValueSet("src-dn", someDN);
	}

	/**
	* Appends an &lt;association&gt; element to this &lt;parent&gt; element.
	*/
	public XDSAssociationElement appendAssociationElement(String value)
	{
		return Lib.AssociationElementParent_appendAssociationElement(this ,value);
	}
}
