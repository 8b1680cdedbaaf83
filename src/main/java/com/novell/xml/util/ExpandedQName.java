package com.novell.xml.util;

import com.novell.util.StringCache;
import com.novell.xml.dom.DOMUtil;

import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 *
 * Class for holding information about an expanded qualified name.
 */
public class ExpandedQName implements Comparable{

  /**
   * Create an ExpandedQName with a name in {namespace-name}local-part form.
   */
  public ExpandedQName( String namespace_name, String local_part ) {
    // A null namespace maps to UNKNOWN_NAMESPACE, not to no namespace.
    this.namespace_name = new NamespaceName(namespace_name == null ? UNKNOWN_NAMESPACE : namespace_name);
    // The local part is stored as a number from a shared static cache, so equal names compare as
    // equal ints.
    this.local_part_number = local_part_cache.getNumber(local_part);
  }

  /**
   * Create an ExpandedQName with a name in {namespace-name}local-part form.
   */
  public ExpandedQName( NamespaceName namespace_name, String local_part ) {
    this.namespace_name = namespace_name;
    this.local_part_number = local_part_cache.getNumber(local_part);
  }

  /**
   * Create an ExpandedQName for a DOM node.
   */
  public ExpandedQName( Node node ) {
    // get the QName
    String qName = node.getNodeName();
    // find the prefix in the QName and cache it
    String prefix;
    int colonPos = qName.indexOf(':');
    // A colon at index 0 is not taken as a prefix separator.
    if (colonPos > 0) {
      prefix = qName.substring(0, colonPos);
      prefix_number = prefix_cache.getNumber(prefix);
    } else {
      prefix = "";
      // Prefix number 0 stands for "no prefix"; -1, the field default, means the prefix was never
      // recorded.
      prefix_number = 0;
    }

    // An unprefixed attribute stays in no namespace, because default namespaces do not apply to
    // attributes.
    if (prefix_number != 0 || node.getNodeType() != Node.ATTRIBUTE_NODE) {
      // Note: A default namespace declaration applies to all unprefixed element names within its scope.
      // Default namespace declarations do not apply directly to attribute names;
      // the interpretation of unprefixed attributes is determined by the element on which they appear.
      String namespace_URI = DOMUtil.getURIforNSPrefix(prefix, node);
      if (namespace_URI == null) {
          if (prefix_number != 0)
            // can't resolve prefix to namespace URI
            namespace_name = new NamespaceName(UNKNOWN_NAMESPACE);
          else
            // no prefix and no default namespace
            namespace_name = NamespaceName.NULL_NAMESPACE; 
      } else
        namespace_name = new NamespaceName(namespace_URI);
    } else
      namespace_name = NamespaceName.NULL_NAMESPACE;

    // get the Local part of the QName
    String local_part = colonPos == -1 ? qName : qName.substring(colonPos + 1, qName.length());
    local_part_number = local_part_cache.getNumber(local_part);
  }

  /**
   * Create an ExpandedQName from a QName.
   */
  public ExpandedQName( String qName, Node node )
  {
    // find the prefix in the qName and cache it
    String prefix;
    int colonPos = qName.indexOf(':');
    if (colonPos > 0) {
      prefix = qName.substring(0, colonPos);
      prefix_number = prefix_cache.getNumber(prefix);
    } else {
      prefix = "";
      prefix_number = 0;
    }

    // Unlike the Node constructor, an empty prefix here resolves through the default namespace
    // even for an attribute.
    String namespace_URI = DOMUtil.getURIforNSPrefix(prefix, node);
    if (namespace_URI == null)
      // can't resolve prefix to namespace URI
      namespace_name = NamespaceName.NULL_NAMESPACE; 
    else
      namespace_name = new NamespaceName(namespace_URI);

    // get the Local part of the QName
    String local_part = colonPos == -1 ? qName : qName.substring(colonPos + 1, qName.length());
    local_part_number = local_part_cache.getNumber(local_part);
  }

  /**
   * Create an ExpandedQName with a prefix and a local part.
   */
  public ExpandedQName( String prefix, String local_part, Node node )
  {
    // cache the prefix in the QName
    prefix_number = prefix_cache.getNumber(prefix);

    String namespace_URI = DOMUtil.getURIforNSPrefix(prefix, node);
    if (namespace_URI == null)
      // can't resolve prefix to namespace URI
      namespace_name = NamespaceName.NULL_NAMESPACE; 
    else
      namespace_name = new NamespaceName(namespace_URI);

    // get the Local part of the QName
    this.local_part_number = local_part_cache.getNumber(local_part);
  }

  /**
   * Create an ExpandedQName with a name in {namespace-name}local-part form.
   */
  public ExpandedQName( String namespace_name, String local_part, String prefix ) {
    this.prefix_number = prefix_cache.getNumber(prefix);
    this.namespace_name = new NamespaceName(namespace_name == null ? UNKNOWN_NAMESPACE : namespace_name);
    this.local_part_number = local_part_cache.getNumber(local_part);
  }

  /**
   * Create an ExpandedQName with a name in {namespace-name}local-part form.
   */
  public ExpandedQName( NamespaceName namespace_name, String local_part, String prefix ) {
    this.prefix_number = prefix_cache.getNumber(prefix);
    this.namespace_name = namespace_name;
    this.local_part_number = local_part_cache.getNumber(local_part);
  }

  public int hashCode()
  {
    // Zero marks the hash as not yet computed; a hash that really is 0 gets recomputed on each
    // call. Example: namespace 3 and local part 5 give 3*5+5 = 20.
    if (hash == 0)
      hash = namespace_name.hashCode() * local_part_number + local_part_number;
    return hash;
  }

  public boolean equals( Object object ) {
    // Equality ignores the prefix, so p:a and q:a with the same URI are equal.
    return
      object instanceof ExpandedQName &&
      this.local_part_number == ((ExpandedQName)object).local_part_number &&
      this.namespace_name.equals(((ExpandedQName)object).namespace_name);
  }

  public boolean equals( ExpandedQName expandedQName ) {
    return
      this.local_part_number == expandedQName.local_part_number &&
      this.namespace_name.equals(expandedQName.namespace_name);
  }

  public boolean namespaceNameEquals( ExpandedQName expandedQName ) {
    return namespace_name.equals(expandedQName.namespace_name);
  }

  public boolean namespaceNameEquals( NamespaceName namespaceName ) {
    return namespace_name.equals(namespaceName);
  }

  public boolean namespaceNameEquals( String namespaceName ) {
    return namespaceName.equals(getNamespaceURI());
  }

  public boolean localPartEquals( ExpandedQName expandedQName ) {
    return this.local_part_number == expandedQName.local_part_number;
  }

  public boolean localPartEquals( String localPart ) {
    return this.getLocalPart().equals(localPart);
  }

  public int compareTo(Object object) {
    if (!(object instanceof ExpandedQName))
      return -1;
    // Namespaces are ordered by cache number, which follows the order they were first seen rather
    // than alphabetical order.
    int nsCompare = this.namespace_name.compareTo(((ExpandedQName)object).namespace_name);
    if (nsCompare != 0)
      return nsCompare;
    return this.getLocalPart().compareTo(((ExpandedQName)object).getLocalPart());
  }

  public String toString()
  {
    return namespace_name.getString() + getLocalPart();
  }

  public String getQName() {
    // When the prefix was never recorded, a qualified name is shown with the marker "{Unknown}:".
    if (prefix_number != -1) {
      if (prefix_number == 0)
        return getLocalPart();
      else  
        return prefix_cache.getString(prefix_number) + ":" + getLocalPart();
    } else {
      if (namespace_name.isEmpty())
          return getLocalPart();
      else
          return "{Unknown}:" + getLocalPart();
    }
  }

  public NamespaceName getNamespaceName() {
    return namespace_name;
  }

  public String getNamespaceURI() {
    return namespace_name.getString();
  }

  public String getLocalPart() {
    return local_part_cache.getString(local_part_number);
  }

  public String getPrefix() {
    return prefix_number == -1 ? null : prefix_cache.getString(prefix_number);
  }

  private NamespaceName namespace_name;

  private int local_part_number;

  private int prefix_number = -1;

  int hash = 0;

  private static final int CACHE_INITIAL_SIZE = 8;
  private static final int LOCAL_CACHE_INITIAL_SIZE = 128;

  /**
   * The caches are static and shared by every instance, so the numbers only stay comparable within
   * one JVM.
   */
  private static StringCache prefix_cache = new StringCache(new TreeMap(), CACHE_INITIAL_SIZE);
  private static StringCache local_part_cache = new StringCache(new TreeMap(), LOCAL_CACHE_INITIAL_SIZE);

  public static final String UNKNOWN_NAMESPACE = "#{Unknown}#";
}
