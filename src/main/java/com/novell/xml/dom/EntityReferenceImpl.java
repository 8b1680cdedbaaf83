package com.novell.xml.dom;

import org.w3c.dom.DocumentType;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** An implementation of <code>Node</code> that models an EntityReference. */
public class EntityReferenceImpl extends NodeImpl implements EntityReference
{
  // Implement abstract methods inherited from Node.
  public short getNodeType()
  {
    return Node.ENTITY_REFERENCE_NODE;
  }

  /**
   * Protected constructor used by <code>Document</code>.
   * Builds a DOM <code>EntityReferenceImpl</code> for the specified
   * <code>Document</code> and with the specified name.
   */
  protected EntityReferenceImpl(DocumentImpl doc, String name)
  {
    super(doc, name, null);

    // Now, if the equivalent entity is defined, copy its content into
    // this Node.
    DocumentType docType = doc.getDoctype();
    // Without a doctype no entity can be looked up, so the reference stays empty but is still made
    // read-only below.
    if (docType != null)
    {
      NamedNodeMap entities = docType.getEntities();
      // This cast assumes every node in the doctype's entity map is an EntityImpl.
      entity = (EntityImpl) entities.getNamedItem(name);

      if (entity != null)
      {
        // Copy the entity
        for (Node child = entity.getFirstChild();
             child != null;
             child = child.getNextSibling())
        {
          // Deep clones are appended so the reference owns its own copy and the entity's children
          // keep their parent.
          appendChild(child.cloneNode(true));
        }
      }
    }
    // Make this node and its children read only.
    setDeepReadOnly(true);
  }

  private EntityImpl entity = null;
}
