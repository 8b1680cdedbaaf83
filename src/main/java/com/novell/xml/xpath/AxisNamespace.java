/*
 * Yields the namespace nodes in scope for an element context. When the context is an ElementImpl,
 * its own namespace map is read by index; otherwise the axis climbs from the element through its
 * ancestors, turning each namespace declaration attribute into an XPathNamespaceNode. A set of
 * prefixes already returned makes the nearest declaration of each prefix win, so shadowed
 * declarations further up are skipped. Marks copy that set, so a rewind also forgets prefixes
 * found after the mark.
 */
package com.novell.xml.xpath;

import com.novell.xml.dom.ElementImpl;
import com.novell.xml.dom.Namespace;
import com.novell.xml.util.XMLUtil;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AxisNamespace extends Axis
{
  private static final String XMLNS = "xmlns";
  /**
   * Prefixes already returned in this walk, with "" for the default namespace.
   */
  private Set              foundPrefixes = new HashSet();
  private Node             ancestor = null;
  private NamedNodeMap     attrMap = null;
  private NamedNodeMap     namespaceMap = null;
  private int              mapIndex = -1;
  /**
   * Index in attrMap of the declaration last returned; the scan resumes just after it.
   */
  private int              lastAttr = 0;
  private XPathNamespaceNode lastNamespace;

  public String toString()
  {
    return "namespace";
  }

  public void done()
  {
    super.done();
    foundPrefixes.clear();
    ancestor = null;
    attrMap = null;
    namespaceMap = null;
    lastNamespace = null;
  }

  public Node first()
  {
    init();
    // init() reads the context node, so setup() must come first; -1 makes the first read in map
    // mode fetch item 0.
    mapIndex = -1;

    return next();
  }

  public Node next()
  {
    return incPosition(getNextNamespace());
  }

  public int principalNodeType()
  {
    return Namespace.NAMESPACE_NODE;
  }

  public ContextListMark getMark()
  {
    return new Mark( this );
  }

  public Node returnToMark(ContextListMark mark)
  {
    ((Mark) mark).restoreState(this);
    // In map mode the restored mapIndex points at the node last returned, so it is read back from
    // the map.
    if( namespaceMap != null ){
        return namespaceMap.item( mapIndex );
    }
    return lastNamespace;
  }

  protected void init()
  {
    super.init();

    Node contextNode = getContextNode();
    namespaceMap = null;

    // Only element nodes have namespaces on this axis.
    if( contextNode != null && contextNode.getNodeType() == Node.ELEMENT_NODE ){
        ancestor = contextNode;
        if( contextNode instanceof ElementImpl ){
            namespaceMap = (((ElementImpl) contextNode).getNamespaces());
        }
    }
    else {
        ancestor = null;
    }

    attrMap = null;
    lastAttr = -1;

    // Axis() calls init() before this class's field initializers run, so foundPrefixes is still
    // null during construction.
    if (foundPrefixes != null)
    {
      foundPrefixes.clear();
    }

  }

  private Node getNextNamespace()
  {
    String prefix = null;
    String namespaceText = null;
    Attr attr = null;

    if( namespaceMap != null ){
        // NamedNodeMap.item returns null past the end, which ends the axis.
        return namespaceMap.item( ++mapIndex );
    }

    while ((ancestor != null))
    {
      if (attrMap == null)
      {
        attrMap = ancestor.getAttributes();
        lastAttr = -1;
      }

      if (attrMap != null)
      {
        for (int i = lastAttr + 1; i < attrMap.getLength(); i++)
        {
          attr = (Attr) attrMap.item(i);
          
          prefix = attr.getNodeName();

          // E.g. "xmlns:foo" is longer than "xmlns", so the text after the colon gives "foo"; a
          // bare "xmlns" gives "" for the default namespace.
          if (XMLUtil.isNamespaceDecl(prefix))
          {
            // Strip the xmlns prefix to get the namespace prefix
            if (prefix.length() > XMLNS.length())
            {
              prefix = prefix.substring(XMLNS.length() + 1, prefix.length());
            }
            else
            {
              prefix = "";
            }

            namespaceText = attr.getNodeValue();

            // A prefix already returned from a nearer element shadows this declaration, so it is
            // skipped.
            if (!foundPrefixes.contains(prefix))
            {
              foundPrefixes.add(prefix);
              lastAttr = i;
              lastNamespace = new XPathNamespaceNode(prefix, namespaceText, ancestor);
              return lastNamespace;
            }
          }
        }
      }

      // This element's attributes are done; clearing attrMap makes the next pass fetch the
      // parent's attributes and reset lastAttr to -1.
      ancestor = ancestor.getParentNode();
      attrMap = null;
    }
    return null;
  }

  protected class Mark extends AxisMark
  {
    private Set              foundPrefixes;
    private Node             ancestor;
    private NamedNodeMap     attrMap;
    private NamedNodeMap     namespaceMap;
    private int              mapIndex;
    private int              lastAttr;
    private XPathNamespaceNode lastNamespace;

    public Mark(AxisNamespace axis )
    {
      super(axis);

      this.ancestor = axis.ancestor;
      this.lastAttr = axis.lastAttr;
      // Fetches the attribute map afresh from the saved ancestor instead of keeping the axis's
      // reference.
      this.attrMap = this.ancestor == null ? null : ancestor.getAttributes();
      this.namespaceMap = axis.namespaceMap;
      this.mapIndex = axis.mapIndex;
      // A copy, so prefixes added after the mark do not reach the snapshot.
      this.foundPrefixes = new HashSet(axis.foundPrefixes);
      this.lastNamespace = axis.lastNamespace;
    }

    public void restoreState(AxisNamespace axis)
    {
      super.restoreState(axis);

      axis.ancestor = this.ancestor;
      axis.lastAttr = this.lastAttr;
      axis.mapIndex = this.mapIndex;
      axis.namespaceMap = this.namespaceMap;
      axis.attrMap = this.attrMap;
      // Copied again, so the same mark can be restored more than once.
      axis.foundPrefixes = new HashSet(this.foundPrefixes);
      axis.lastNamespace = this.lastNamespace;
    }
  }

}
