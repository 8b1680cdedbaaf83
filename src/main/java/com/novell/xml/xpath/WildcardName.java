package com.novell.xml.xpath;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;

import org.w3c.dom.Node;

/**
 * A node test filter/selector.  It is constructed from either a
 * wildcard name token or a qname string.  The node test is matched
 * against a node to determine if the node test matches that node.
 *
 * @see NodeTest
 * @see Step
 */
public class WildcardName implements NodeTest
   {
   /**
    * Construct a node test from a parsed token.  This constructor is
    * used from the Parser to construct the node test.
    *
    * @param token a wildcard name token
    * @param context a context for the stylesheet prefix
    * @exception XPathParserException if the prefix cannot be resolved to
    * a namespace name
    */
   public WildcardName(WildcardNameToken token, NamespaceContext context)
                       throws XPathException
      {
      String prefix = token.getPrefix();
      String name = token.getNCName();
      // Only a bare "*" is fully wild; "p:*" is local-wild only and still has to match the
      // namespace bound to p.
      localWild = name.equals("*");
      fullWild = (prefix.length() == 0) && localWild;
      initName(prefix, name, context);
      }
   
   /**
    * Construct a node test from a qname string.  The string can
    * contain an optional namespace prefix followed by a colon and
    * an NCName.
    *
    * @param qname a qname name, optionally containing a namespace
    * prefix
    * @param context a context for the stylesheet prefix
    * @exception XPathParserException if the prefix cannot be resolved to
    * a namespace name
    */
   public WildcardName(String qname, NamespaceContext context)
                       throws XPathException
      {
      String prefix;
      String ncname;
      // Only the first colon splits the name, and a leading colon is not a prefix separator, so
      // ":a" becomes an unprefixed name ":a".
      int colon = qname.indexOf(':');
      if (colon > 0)
         {
         prefix = qname.substring(0, colon);
         ncname = qname.substring(colon+1, qname.length());
         }
      else
         {
         prefix = "";
         ncname = qname;
         }
      localWild = ncname.equals("*");
      fullWild = (prefix.length() == 0) && localWild;
      initName(prefix, ncname, context);
      }
   
   
   /**
    * Set the type of node to test for in this node test.
    */
   public void setPrincipalNodeType(int type)
      {
      principalNodeType = type;
      }
   
   /**
    * Returns a flag indicating whether the node matches this node test.
    *
    * @param node the node to test
    * @return true if the node has the principal node type and a matching name.
    */
   public boolean evaluate(Node node)
      {
      // The node type is checked before the name, so an element test never matches an attribute;
      // the default principal type is ELEMENT_NODE.
      if (node.getNodeType() != principalNodeType)
         return false;
      
      // A full wildcard needs no name lookup.
      if (fullWild)
         return true;
         
      ExpandedQName nodeName = DOMUtil.getExpandedName(node);
      
      // With "p:*" only the namespace is compared; otherwise the full expanded name must match.
      if (localWild)
         return name.namespaceNameEquals(nodeName);
      else
         return name.equals(nodeName);
      }
      
   /**
    * Returns the expanded qname for the node test.
    *
    * @return the expanded qname for the node test.
    */
   public ExpandedQName getName()
      {
      return name;
      }

   /**
    * Returns the prefix for the node test.
    *
    * @return the prefix for the node test.
    */
   public String getPrefix()
      {
      return name.getPrefix();
      }

   /**
    * Returns the local name of the WildcardName.
    * @return the local name of the WildcardName.
    */
   public String getLocalPart()
      {
      return name.getLocalPart();
      }

   public NamespaceName getNamespaceName()
      {
      return name.getNamespaceName();
      }

   /**
    * Returns true if and only if this is a "'*'" wildcard name.
    *
    * @return the boolean value of the isFullWild setting.
    */
   public boolean isFullWild()
      {
      return fullWild;
      }
      
   /**
    * Returns a flag indicating whether this wildcard name uses a
    * * for the local name.
    *
    * @return true if the local name is a wildcard
    */
   public boolean isLocalWild()
      {
      return localWild;
      }

   /**
    * Return a string representation of this class.
    *
    * @return a string representation of this class.
    */
   public String toString()
      {
      return name.getQName();
      }
      
   // Protected instance methods
   
   protected void initName(String prefix, String localname, NamespaceContext context)
                           throws XPathException
      {
      NamespaceName ns;
      // Unprefixed names always get the null namespace; no default namespace is applied.
      if (prefix.length() > 0)
         {
         ns = context.getNamespaceName(prefix);
         // A prefix the context cannot resolve to a namespace is a parse error.
         if (ns.isEmpty())
            throw new XPathParserException(XPathParserException.NAMESPACE_NOT_RESOLVED, prefix);
         }
      else
         ns = NamespaceName.NULL_NAMESPACE;
      
      name = new ExpandedQName(ns, localname, prefix);
      }

   // Private instance variables

   private int principalNodeType = Node.ELEMENT_NODE;

   /**
    * Set only by initName, which both constructors call.
    */
   ExpandedQName name;
   private final boolean fullWild;
   private final boolean localWild;
   }
