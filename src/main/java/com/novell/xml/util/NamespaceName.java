/*
 * Stores namespace URI strings in one static cache shared by all instances and keeps only each
 * one's cache number. As a result, equals, hashCode and compareTo between two NamespaceName values
 * compare integers, not text. Comparisons with a plain String look the text up again through
 * getString.
 */
package com.novell.xml.util;

import com.novell.util.StringCache;

import java.util.TreeMap;

/**
 *
 * Class for holding information about a normalized namespace name.
 */
public class NamespaceName implements Comparable{

  /**
   * Create an NamespaceName with a normalized namespace name.
   */
  public NamespaceName( String namespaceName ) {
    // A null name is stored as number 0, which is the value isEmpty tests for; other strings get
    // their number from the shared cache.
    this.namespace_number = namespaceName == null ? 0 : uri_cache.getNumber(namespaceName);
  }

  public String getString() {
    return uri_cache.getString(namespace_number);
  }

  public boolean isEmpty() {
    // check for no namespace
    return namespace_number == 0;
  }

  public int hashCode() {
    // hash is number itself 
    return namespace_number;
  }

  public boolean equals( Object object ) {
    if (object instanceof NamespaceName)
      return this.namespace_number == ((NamespaceName)object).namespace_number;
    else if (object instanceof String)
      return uri_cache.getString(this.namespace_number).equals(object);
    else
      return false;
  }

  public boolean equals( NamespaceName namespaceName ) {
    return this.namespace_number == namespaceName.namespace_number;
  }

  public boolean equals( String namespaceName ) {
    return uri_cache.getString(this.namespace_number).equals(namespaceName);
  }

  public int compareTo(Object object) {
    // Between two NamespaceName values, the order follows cache numbers, not the alphabetical
    // order of the URIs.
    if (object instanceof NamespaceName)
      return this.namespace_number - ((NamespaceName)object).namespace_number;
    else if (object instanceof String)
      return uri_cache.getString(this.namespace_number).compareTo((String)object);
    else
      return -1;
  }

  private int namespace_number;

  // cache for normalized namespace name Strings
  private static final int CACHE_INITIAL_SIZE = 8;
  /**
   * Declared before the constants below because static fields initialize in textual order, and
   * those constructors need this cache.
   */
  private static StringCache uri_cache = new StringCache(new TreeMap(), CACHE_INITIAL_SIZE);

  public static final NamespaceName XML_NAMESPACE = new NamespaceName("http://www.w3.org/XML/1998/namespace");
  public static final NamespaceName XMLNS_NAMESPACE = new NamespaceName("http://www.w3.org/2000/xmlns/");
  public static final NamespaceName NULL_NAMESPACE = new NamespaceName("");
}
