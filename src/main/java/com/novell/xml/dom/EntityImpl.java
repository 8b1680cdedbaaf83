package com.novell.xml.dom;

import org.w3c.dom.Entity;
import org.w3c.dom.Node;

/**
 * An implementation of <code>Node</code> that models an Entity.
 */
public class EntityImpl extends NodeImpl implements Entity
{
  // Implement abstract methods inherited from Node.
  public short getNodeType()
  {
    return Node.ENTITY_NODE;
  }


  /**
   * Returns the public identifier associated with
   * the entity if specified, and null otherwise.
   */
  public String getPublicId()
  {
    return publicId;
  }

  /**
   * Returns the system identifier associated with
   * the entity if specified, and null otherwise.
   */
  public String getSystemId()
  {
    return systemId;
  }


  /**
   * For unparsed entities, returns the name of the
   * notation for the entity.
   * For parsed entities, returns null.
   */
  public String getNotationName()
  {
    return notationName;
  }

  // DOM Level 3 methods
  public String getInputEncoding()
  {
    return null;
  }

  public String getXmlEncoding()
  {
    return null;
  }

  public String getXmlVersion()
  {
    return null;
  }

  // Attributes
  private String publicId;
  private String systemId;
  private String notationName;

  /**
   * Protected constructor used by <code>Document</code>.
   * Builds a DOM <code>EntityImpl</code> for the specified
   * <code>Document</code> and with the specified name, public id, and system id.
   */
  protected EntityImpl(
    DocumentImpl doc, String name, String publicId, String systemId)
  {
    // A null notation name marks a parsed entity, which is what getNotationName reports.
    this(doc, name, publicId, systemId, null);
  }

  /**
   * Protected constructor used by <code>Document</code>.
   * Builds a DOM <code>EntityImpl</code> for the specified
   * <code>Document</code> and with the specified name, public id, and system id.
   * Additionally sets the notation name of the entity.
   */
  protected EntityImpl(
    DocumentImpl doc, String name, String publicId, String systemId, String notationName)
  {
    // Entities carry no value of their own; their content lives in child nodes, so null is passed
    // for the node value.
    super(doc, name, null);
    this.publicId = publicId;
    this.systemId = systemId;
    this.notationName = notationName;
    // Marked read-only last so the field assignments above are not gated; after this, changes made
    // through the DOM are refused.
    setReadOnly(true);
  }
}
