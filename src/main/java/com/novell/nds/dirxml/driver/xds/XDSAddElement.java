package com.novell.nds.dirxml.driver.xds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 *
 * This class represents the &lt;add&gt; element.
 *
 */
public class XDSAddElement
  extends ElementImpl
  implements CommandElement, AssociationElementParent, PasswordElementParent
{
  // Attributes
  private String             className;
  
  // Child Elements
  private XDSAssociationElement association;
  /**
   * Counts every association child seen, while association keeps only the first, so validation can
   * tell duplicates apart.
   */
  private int                   noOfAssociations;
  private XDSPasswordElement      password;
  /**
   * Counts every password child; a value above 1 makes validate throw a duplicate error.
   */
  private int                   noOfPasswords;
  
  // Other Elements
  private List               addAttrs;

  /**
   *
   * Constructor that takes a w3c Node (must be an add w3c Element) and a DocumentImpl.
   * @param addElement  A w3c Node object that must be a w3c Element representing
   *                    an add Element.
   * @param myDocument                                        The DocumentImpl in which to create this XDSAddElement.
   * @throws XDSParseException
   *
   */
  XDSAddElement(Element addElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    // Order matters: init resets fields, parseAttributes reads class-name, parseChildNodes fills
    // association, password and add-attr lists through parseChildElement, and validate needs all
    // of them in place.
    super(addElement, myDocument);
    init();
    parseAttributes();
    parseChildNodes();
    validate();
  }

  /**
   *
   * Constructor that takes a DocumentImpl and a Element to parent the newly created XDSAddElement.
   *
   * @param myDocument The DocumentImpl in which to create this XDSAddElement.
   * @param myParentElement The Element that will be the parent of this XDSAddElement.
   *
   */
  XDSAddElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "add");
  }

  /**
   *
   * Initiate the class data members.
   *
   */
  private void init()
  {
    this.association    = null;
    this.className      = null;
    this.password       = null;
    this.noOfPasswords  = 0;
    this.noOfAssociations     = 0;
    // Shared empty list marker; addAttrs(int) swaps it for a real ArrayList on the first add-attr
    // child.
    this.addAttrs       = Collections.EMPTY_LIST;
  }

  /**
   *
   * Validate this XDSAddElement.
   * @throws XDSParseException
   *
   */
  protected void validate()
    throws XDSParseException
  {
    if (document.validate)
    {
      // Association rules are checked only in context 1; in context 0 associations are either
      // ignored or left unparsed.
      if (document.context == 1)
      {
        Lib.AssociationElementParent_validate(this, association, noOfAssociations, true);
      }
      if (this.className == null)
      {
        throwMissingAttributeException("class-name");
      }
      if (noOfPasswords > 1)
      {
        throw new XDSParseException(Errors.DuplicateElement("password"));
      }
      // In strict mode the password must be the last child: its position must equal the child
      // count.
      if (password != null && document.isStrict())
      {
        if (password.position() != children().size())
        {
          throw new XDSParseException(Errors.MisplacedElement(
            tagName(), "password", children().size()));
        }
      }
    }
  }

  /**
   *
   * Parses all attributes in this add object and sets these values in the XDSAddElement
   *
   */
  private void parseAttributes()
  {
    className     = attributeValueGet("class-name");
  }

  /**
   *
   * Get the value of the 'src-dn' attribute
   * @return                                                         The value of the 'src-dn' attribute,
   * unless it's NULL then the escaped value of the src-entry-id is
   * returned. If both are NULL, NULL is returned.
   *
   */
  public String getSrcDN()
  {
    return Lib.CommandElement_getSrcDN(this);
  }

  /**
   *
   * Get the qualified value of the attribute specified by {@link #getSrcDN}
   * @return                                                         A qualified value of the attribute specified by {@link #getSrcDN}
   *
   *
   */
  public String getQualifiedSrcDN()
  {
    return Lib.CommandElement_getQualifiedSrcDN(this);
  }

  /**
   *
   * Get the value of the 'class-name' attribute in this object
   * @return 							The value of the 'class-name' attribute
   *
   */
  public String getClassName()
  {
    return Lib.GetValue(this, this.className);
  }

  /**
   *
   * Return a string of the UTF-8 decoded, Base64 decoded text of
   * an encoded or unencoded password element.
   *
   * @return String of the UTF-8 decoded, Base64 decoded text of the password
   *         if the password was Base64 encoded, or a string of the text of
   *         the password if the password was not encoded.
   *
   */
  public String extractPasswordText()
  {
    return Lib.PasswordElementParent_passwordText(this, password);
  }

  /**
   *
   * Return a clone of the password element for this object.
   *
   * @return A clone of the password element, or null if no password was detected.
   *
   */
  public XDSPasswordElement extractPasswordElement()
  {
    return Lib.PasswordElementParent_passwordElement(this, password);
  }

  /**
   *
   * Return the value of the 'dest-dn attribute of this object
   *
   * @return The value of the 'dest-dn attribute of this object
   *
   */
  public String getDestDN()
  {
    return Lib.GetAttributeValue(this, "dest-dn");
  }

  /**
   *
   * Return the value of the 'event-id' attribute of this object
   *
   * @return The value of the 'event-id' attribute of this object
   *
   */
  public String getEventID()
  {
    return Lib.CommandElement_getEventID(this);
  }

  /**
   *
   * Return the value of the 'src-entry-id' attribute of this object
   *
   * @return The value of the 'src-entry-id' attribute of this object
   *
   */
  public String getSrcEntryID()
  {
    return Lib.CommandElement_getSrcEntryID(this);
  }

  /**
   *
   * Return the value of the 'template-dn' attribute of this object
   *
   * @return The value of the 'template-dn' attribute of this object
   *
   */
  public String getTemplateDN()
  {
    return Lib.GetAttributeValue(this, "template-dn");
  }

  /**
   *
   * Return a List of all the &lt;add-attr&gt; elements in this &lt;add&gt; element tree
   *
   * @return A List of all the &lt;add-attr&gt; elements in this &lt;add&gt; element tree
   *
   */
  public List extractAddAttrElements()
  {
    return Lib.GetElements(this, this.addAttrs);
  }

  /**
   *
   *  Returns a List of childElements. If there are no child elements,
   *  an empty List is returned instead.
   *
   * @return a List of childElements.  Non-null.
   *
   */
  public List childElements()
  {
    return super.childElements();
  }

  /**
   *
   * Return a clone of the XDSAssociationElement, or NULL if no &lt;association&gt;
   * is found.
   *
   * @return							A clone of the XDSAssociationElement if present, or NULL if not
   *
   */
  public XDSAssociationElement extractAssociationElement()
  {
    return Lib.AssociationElementParent_associationElement(this, association);
  }

  /**
   *
   * Return a string of the contents of the &lt;association&gt; element, or NULL
   * if none is present.
   *
   * @return 							The string of the contents of the &lt;association&gt; element, or NULL if none is present.
   *
   */
  public String extractAssociationText()
  {
    return Lib.TextParent_extractText(this, association);
  }

  /**
   *
   * Set the &lt;association&gt; element of this class
   *
   * @param someAssociation the &lt;association&gt; element of this class
   *
   */
  private void setAssociation(XDSAssociationElement someAssociation)
  {
    if (this.association == null)
    {
      this.association = someAssociation;
    }
    // The count rises even when a later association is dropped, so a second one is still seen by
    // validation.
    noOfAssociations++;
  }

  /**
   *
   * Set the &lt;password&gt; element of this class
   *
   * @param somePassword The &lt;password&gt; element of this class
   *
   */
  private void setPassword(XDSPasswordElement somePassword)
  {
    if (this.password == null)
    {
      this.password = somePassword;
    }
    // As with associations, only the first password is kept, but every one is counted for the
    // duplicate check.
    noOfPasswords++;
  }

  /**
   *
   * Return the list of add attributes in this object based on the input size
   *
   * @param noOfElements the number of elements in the element list.
   *
   * @return   The list of add attributes in this object based on the input size
   *
   */
  private List addAttrs(int noOfElements)
  {
    // Identity check against the shared empty list; the list is created once, sized by the total
    // child count, and reused for later children.
    if (addAttrs == Collections.EMPTY_LIST)
    {
      this.addAttrs = new ArrayList(noOfElements);
    }
    return this.addAttrs;
  }

  /**
   *
   * Parse the Element, and return the object associated with Element. The
   * object is also added to the private data members for those that
   * are a member of XDSAddElement.
   *
   * @param childElement            An Element to parse
   * @param tagName                 The name of the tag
   * @param position                The position that the child element will be in.
   * @param noOfElements            The total number of elements in this list.
   *
   * @return                        An ElementImpl
   * @throws XDSParseException
   *
   */
  protected ElementImpl parseChildElement(
    Element        childElement,
    String         tagName,
    int            position,
    int            noOfElements)
      throws XDSParseException
  {
    ElementImpl child = null;
    // Anything that is not add-attr, password or association returns null from here.
    if ("add-attr".compareTo(tagName) == 0)
    {
      child = new XDSAddAttrElement(childElement, document);
      // Add-attr children are taken in any context.
      addAttrs(noOfElements).add(child);
    }
    else if (document.context == 0)
    {
      if ("password".compareTo(tagName) == 0)
      {
        child = new XDSPasswordElement(childElement, document);
        setPassword((XDSPasswordElement)child);
      }
      else if ("association".compareTo(tagName) == 0 &&
        "pending".equals(childElement.getAttribute("state")))
      {
        // A pending association is ignored
        child = XDS.IGNORE;
      }
    }
    else if (document.context == 1)
    {
      if ("password".compareTo(tagName) == 0)
      {
        child = new XDSPasswordElement(childElement, document);
        setPassword((XDSPasswordElement)child);
      }
      else if ("association".compareTo(tagName) == 0)
      {
        child = new XDSAssociationElement(childElement, document);
        setAssociation((XDSAssociationElement)child);
      }
    }
    else
    {
      // Context values other than 0 and 1 are not expected here.
      throw new RuntimeException("Broken IF-ELSE statement.");
    }
    return child;
  }

  /**
   *
   * Set the 'src-dn' attribute.
   *
   * @param someDN Set the 'src-dn' attribute to this value
   *
   */
  public void setSrcDN(String someDN)
  {
    attributeValueSet("src-dn", someDN);
  }

  /**
   *
   * Set the 'dest-dn' attribute.
   *
   * @param someDN Set the 'dest-dn' attribute to this value
   *
   */
  public void setDestDN(String someDN)
  {
    attributeValueSet("dest-dn", someDN);
  }

  /**
   *
   * Set the 'dest-entry-id' attribute.
   *
   * @param someID Set the 'dest-entry-id' attribute to this value
   *
   */
  public void setDestEntryID(String someID)
  {
    attributeValueSet("dest-entry-id", someID);
  }

  /**
   *
   * Sets the 'class-name' attribute to the input string.
   *
   * @param someName Set the 'class-name' attribute to this value
   *
   */
  public void setClassName(String someName)
  {
    attributeValueSet("class-name", someName);
  }

  /**
   *
   * Sets the 'event-id' attribute to the input string.
   *
   * @param someID Set the 'event-id' attribute.
   *
   */
  public void setEventID(String someID)
  {
    Lib.CommandElement_setEventID(this, someID);
  }

  /**
   *
   * Sets the 'template-dn' attribute to the input string.
   *
   * @param someDN Set the 'template-dn' attribute to this value
   *
   */
  public void setTemplateDN(String someDN)
  {
    attributeValueSet("template-dn", someDN);
  }

  /**
   * Create an add-attr element, append it to the parent element's list of children.
   *
   * @return An &lt;add-attr&gt; element 
   * @exception UnsupportedOperationException the context is not OUTPUT
   */
  public XDSAddAttrElement appendAddAttrElement()
  {
    // Throws unless the document context is 1.
    Lib.CheckContext(document.context, 1);
    return new XDSAddAttrElement(document, element);
  }

  /**
   * Create a password element, append it to the parent element's list of children.
   *
   * @param someText The text of the &lt;password&gt; element.
   *
   * @return A XDSPasswordElement
   * @exception UnsupportedOperationException the context is not OUTPUT
   *
   */
  public XDSPasswordElement appendPasswordElement(String someText)
  {
    Lib.CheckContext(document.context, 1);
    // Replaces the stored password reference without touching noOfPasswords, so repeated calls
    // leave earlier password children in place.
    this.password = new XDSPasswordElement(document, element);
    this.password.appendText(someText);
    return this.password;
  }

  /**
   * Create an association element and append it to the parent element's list of children.
   *
   * @param someText The text of the &lt;association&gt; element.
   *
   * @return An XDSAssociationElement
   * @exception UnsupportedOperationException the context is not OUTPUT
   *
   */
  public XDSAssociationElement appendAssociationElement(String someText)
  {
    return Lib.AssociationElementParent_appendAssociationElement(this, someText);
  }
}
