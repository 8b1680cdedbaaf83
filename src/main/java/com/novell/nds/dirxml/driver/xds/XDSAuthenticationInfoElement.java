package com.novell.nds.dirxml.driver.xds;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 *
 * This class represents the &lt;authentication-info&gt; element.
 *
 */
public class XDSAuthenticationInfoElement
  extends ElementImpl
  implements ParamParent
{
  // Child Elements
  private XDSServerElement   server;
  private XDSUserElement     user;
  private XDSPasswordElement password;
  private int                   noOfServers;
  private int                   noOfUsers;
  private int                   noOfPasswords;
  
  // Parameters
  private Map[]    paramMap;

  /**
   *
   * Constructor that takes a Element object and a DocumentImpl
   *
   * @param myElement the Element representing the &lt;authentication-info&gt;
   * @param myDocument the DocumentImpl that this element belongs to
   * @throws XDSParseException
   *
   */
  XDSAuthenticationInfoElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    super(myElement, myDocument);
    readInit();
    parseChildNodes();
    validate();
  }

  /**
   *
   * Initiates this object's data members.
   *
   */
  private void readInit()
  {
    this.server       = null;
    this.user         = null;
    this.password     = null;
    this.noOfServers  = 0;
    this.noOfUsers    = 0;
    this.noOfPasswords = 0;
    // A one-slot holder so the param helpers can replace the empty map with one they build.
    this.paramMap     = new Map[1];
    // Starts as the shared empty map.
    this.paramMap[0]  = XDS.EMPTY_MAP;
  }

  /**
   *
   * Validates this object; specifically to make sure that there are not multiple duplicate children.
   * 
   * @throws XDSParseException
   *
   */
  private void validate()
    throws XDSParseException
  {
    if (document.validate)
    {
      // Each child kind may appear at most once; the setters keep the first one but count all of
      // them.
      if (noOfServers > 1)
      {
        throw new XDSParseException(Errors.DuplicateElement("server"));
      }
      if (noOfUsers > 1)
      {
        throw new XDSParseException(Errors.DuplicateElement("user"));
      }
      if (noOfPasswords > 1)
      {
        throw new XDSParseException(Errors.DuplicateElement("password"));
      }
      // Strict ordering: password must be the last child and server the first (position 1).
      if (document.isStrict())
      {
        if (password != null)
        {
          if (password.position() != children().size())
          {
            throw new XDSParseException(Errors.MisplacedElement(
              tagName(), "password", children().size()));
          }
        }

        if (server != null)
        {
          if (server.position() != 1)
          {
            throw new XDSParseException(Errors.MisplacedElement(
              tagName(), "server", 1));
          }
        }
      }
    }
  }

  /**
   *
   * Sets the &lt;password&gt; of this object
   *
   * @param somePassword the &lt;password&gt; of this object
   *
   */
  private void setPassword(XDSPasswordElement somePassword)
  {
    if (this.password == null)
    {
      this.password = somePassword;
    }
    // Counted even when the element is not stored, so duplicates still fail validation.
    noOfPasswords++;
  }

  /**
   *
   * Sets the &lt;user&gt; for this object
   *
   * @param someUser the &lt;user&gt; for this object
   *
   */
  private void setUser(XDSUserElement someUser)
  {
    if (this.user == null)
    {
      this.user = someUser;
    }
    noOfUsers++;
  }

  /**
   *
   * Sets the &lt;server&gt; for this object.
   *
   * @param someServer the &lt;server&gt; for this object
   *
   */
  private void setServer(XDSServerElement someServer)
  {
    if (this.server == null)
    {
      this.server = someServer;
    }
    // Only the first server is kept; the count drives the duplicate check.
    noOfServers++;
  }

  /**
   *
   * Parse the Element, and return the object associated with Element.
   *
   * @param childElement the child Element object
   * @param tagName The elements tag name
   * @param position the position
   * @param noOfElements the number of elements in this authentication info element
   *
   * @return The parsed properties elements.
   * @throws XDSParseException Thrown if the incoming DOM elements are bad.
   *
   */
  protected ElementImpl parseChildElement(
    Element        childElement,
    String        tagName,
    int            position,
    int            noOfElements)
      throws XDSParseException
  {
    ElementImpl child = null;
    if ("password".compareTo(tagName) == 0)
    {
      child = new XDSPasswordElement(childElement, document);
      setPassword((XDSPasswordElement)child);
    }
    else if ("user".compareTo(tagName) == 0)
    {
      child = new XDSUserElement(childElement, document);
      setUser((XDSUserElement)child);
    }
    else if ("server".compareTo(tagName) == 0)
    {
      child = new XDSServerElement(childElement, document);
      setServer((XDSServerElement)child);
    }
    // Tags other than password, user and server return null here.
    return child;
  }

  /**
   *
   * Returns the &lt;server&gt; element or NULL if none exists.
   *
   * @return The &lt;server&gt; element or NULL if none exists.
   *
   */
  public XDSServerElement extractServerElement()
  {
    return this.server;
  }

  /**
   *
   * Returns a string of the contents of the
   *                                                         &lt;server&gt; element, or NULL
   * if none is present.
   *
   * @return A string of the value of the server element.
   *
   */
  public String extractServerText()
  {
    return Lib.GetText(this, this.server);
  }

  /**
   *
   * Returns the &lt;user&gt; element or NULL if none exists.
   *
   * @return The &lt;user&gt; element or NULL if none exists.
   *
   */
  public XDSUserElement extractUserElement()
  {
    return this.user;
  }

  /**
   *
   * Returns a string of the contents of the
   *                                                         &lt;user&gt; element, or NULL
   * if none is present.
   *
   * @return A string of the content of the &lt;user&gt; element
   *
   */
  public String extractUserText()
  {
    return Lib.GetText(this, this.user);
  }

  /**
   *
   * Return the password element for this object.
   *
   * @return The password element, or null if no password was detected.
   *
   */
  public XDSPasswordElement extractPasswordElement()
  {
    // Returns the stored element itself, not a clone as in XDSAddElement.
    return this.password;
  }

  /**
   *
   * Return the text of the password element.
   *
   * @return A string of the content of the &lt;password&gt; element
   *
   */
  public String extractPasswordText()
  {
    return Lib.GetText(this, this.password);
  }

  /**
   *
   * Get the List of childElements contained within this object.
   *
   * @return a List of childElements.  Non-null 
   *
   */
  public List childElements()
  {
    return super.childElements();
  }

  /**
   *
   * Returns the {@link ParamElement} for the given parameter name, or throws an exception.
   *
   * @param  tagName  name in the authentication-info set
   * @return The param element
   * @exception XDSParameterException  <code> tagName </code> doesn't exist
   *
   */
  public ParamElement paramElement(String tagName)
    throws XDSParameterException
  {
    // Looks the name up in paramMap, using the child list as its source; a missing name throws
    // XDSParameterException.
    return Lib.ParamParent_paramElement(this, this.paramMap, children(), tagName);
  }

  /**
   *
   * The paramText method.
   *
   * @param   tagName name of param
   *
   * @return  The param value.
   *
   * @exception XDSParameterException if the parameter node fails to parse
   *
   */
  public String paramText(String tagName)
    throws XDSParameterException
  {
    return Lib.ParamParent_paramText(this, this.paramMap, children(), tagName);
  }

  /**
   *
   * Put all the parameters in this object into the given Map.
   *
   * @param   params the Map to fill with the parameters
   *
   * @exception XDSParameterException an error occurred while listing.
   *
   */
  public void parameters(Map params)
    throws XDSParameterException
  {
    // Copies every parameter into the caller's map.
    Lib.ExtractParams(this, this.paramMap, children(), params);
  }
}
