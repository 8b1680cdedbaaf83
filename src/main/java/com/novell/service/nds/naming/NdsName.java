package com.novell.service.nds.naming;

import com.novell.utility.naming.Syntax;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

/**
*  Class representing JNDI compound name with NDS name syntax.
*/
public class NdsName extends CompoundName {
  /**
   * Kept alongside the CompoundName properties because the separator, type separator and escape
   * used below are read from it.
   */
  private Syntax syntax;

  /**
  *  Constructs a NdsName instance from a string.
  *
  *     @exception     InvalidNameException     string illegal NDS name.
  */
  public NdsName(String name, Syntax syntax) throws InvalidNameException {
    // Starts empty and is filled by addAll below. A null syntax throws here and a null name throws
    // at name.length(). An empty string yields a name with no components.
    super("", syntax.getProperties());

    int length = name.length();                 // length of string
    int startPos = 0;                           // start position
    Vector components = new Vector();           // store components in this
    // Each stringToComponent call adds components and returns the next start position. The loop
    // ends only if that position keeps moving past startPos.
    NdsNameUtility util = new NdsNameUtility(syntax); // NDS util to scan

    // parse strings, handling quoting, type separators and other minutia
    while (startPos < length)
      startPos = util.stringToComponent(name, startPos, length, components);

    // add the parsed components
    addAll(new NdsName(components.elements(), syntax));

    this.syntax = syntax;
  }

  /**
  *  Constructor that creates a NDS name from an enumeration.
  */
  protected NdsName(java.util.Enumeration comps, Syntax syntax) {
    super(comps, syntax.getProperties());

    this.syntax = syntax;
  }

  /**
  *  Adds all of the components of an NDS name at the given position
  *  of the current NDS name.
  *
  *     @param         posn     position to add
  *     @param         suffix   NDS name to add
  *     @return        This NDS name
  *     @exception     InvalidNameException Suffix not an NDS name
  */
  public Name addAll(int posn, Name suffix) throws InvalidNameException {
    // Only NdsName suffixes are accepted. Any other Name, even with the same components, throws
    // InvalidNameException.
    if (suffix instanceof NdsName)
      return super.addAll(posn, suffix);
    else
      throw new InvalidNameException(suffix.toString());
  }

  /**
  *  Adds all of the components of an NDS name to the end of the current
  *  NDS name.
  *
  *     @param         suffix   NDS name to add
  *     @return        This NDS name
  *     @exception     InvalidNameException Suffix not an NDS name
  */
  public Name addAll(Name suffix) throws InvalidNameException {
    if (suffix instanceof NdsName)
      return super.addAll(suffix);
    else
      throw new InvalidNameException(suffix.toString());
  }

  /**
  *  Deep clones this NDS name.
  */
  public Object clone() {
    // Builds a new NdsName over the same component strings and the same syntax object.
    return new NdsName(getAll(), syntax);
  }

  /**
  *  Does the comparison for the NDS name. Raises an exception if
  *  the object to be compared is not of the correct type.
  *
  *     @param         obj      Name to compare
  *     @return        integer
  */
  public int compareTo(Object obj) {
    // Unlike equals, a non-NdsName or null argument throws ClassCastException instead of giving a
    // result.
    if (!(obj instanceof NdsName))
      throw new ClassCastException("" + "!(object instanceof NdsName)");

    return super.compareTo(obj);
  }

  /**
  *  Checks if this NDS name ends with the components of a given suffix.
  *
  *     @param         suffix   NDS name containing suffix
  *     @return        true if this NdsName ends with the suffix
  */
  public boolean endsWith(Name suffix) {
    // Any other Name type gives false, even when its components match; startsWith behaves the same
    // way.
    if (suffix instanceof NdsName)
      return super.endsWith(suffix);
    else
      return (false);
  }

  /**
  *  Checks if the NDS name is identical to another object. Does 
  *  an NdsName equality check.
  *
  *     @param         obj      Object to compare
  *     @return        true if this name equals the name in the object
  */
  public boolean equals(Object obj) {
    return (obj != null && obj instanceof NdsName && super.equals(obj));
  }

  /**
  *  Return the canonical string representation of this object.
  */
  public String getCanonicalString() throws NamingException {
    // The empty name has the fixed form "[Root]".
    if (isEmpty())
      return "[" + "Root" + "]";

    // all NDS names are always canonical so just return self as string
    int index = 0;
    int size = size();
    String separator = syntax.getSeparator();

    StringBuffer stringName = new StringBuffer(256);

    // Components come out last first, joined with the syntax separator. The separator is appended
    // only while more components remain, since append never returns null. Components a, b, c with
    // separator "." give "c.b.a".
    do
      stringName = stringName.append(get(size - 1 - index++));

    while (index < size && stringName.append(separator) != null);

    return new String(stringName);
  }

  /**
  *  Retrieves the prefix of this NDS name.
  *
  *     @param         posn     integer indicating where to cut
  *     @return        prefix
  */
  public Name getPrefix(int posn) {
    // Rewrapped so the result stays an NdsName and is accepted by addAll, startsWith and endsWith.
    return new NdsName(super.getPrefix(posn).getAll(), syntax);
  }

  /**
  *  Gets the suffix of a name.
  *
  *     @param         posn        integer indicating where to cut
  *     @return        suffix
  */
  public Name getSuffix(int posn) {
    return new NdsName(super.getSuffix(posn).getAll(), syntax);
  }

  /**
  *  Generate a "typeless" representation of this name by removing
  *  component type names, if any.
  *
  *     @exception     NamingException       Thrown if type separator is null
  *     @return        typeless NdsName
  */
  public NdsName getTypelessName() throws NamingException {
    int index = 0;                      // generic loop index
    String component = null;            // current component
    NdsName typeless = new NdsName("", syntax);
    // create type name without any types
    Enumeration eNum = getAll();        // enumeration of components
    char escape = 0;                    // escape character, if any
    String typeSeparator;

    // We don't allow NDS name to have null type separator. Something
    // went wrong by the time we reach here, so we throw an exception
    if ((typeSeparator = syntax.getTypevalSeparator()) == null)
      throw new InvalidNameException();
    // With no escape set, escape stays character 0.
    if (syntax.getEscape() != null)
      escape = syntax.getEscape().charAt(0);

    // go through all components and remove type, if any
    for (; eNum.hasMoreElements();) {
      component = (String) eNum.nextElement();
      // Only the first type separator is examined. A type is removed only when that separator is
      // past position 0 and not preceded by the escape. With separator "=", "CN=Admin" becomes
      // "Admin", while "=Admin" is kept unchanged.
      if ((index = component.indexOf(typeSeparator)) != -1)
        if (index > 0 && component.charAt(index - 1) != escape)
          component = component.substring(index + 1);
      typeless.add(component);
    }

    // return the typeless name
    return typeless;
  }

  /**
  *  Set the NDS name syntax.
  */
  public void setSyntax(Syntax syntax) throws NamingException {
    // Only the field changes; the properties handed to CompoundName at construction stay as they
    // were.
    this.syntax = syntax;
  }

  /**
  *  Checks if this NDS name starts with the components of a given prefix.
  *
  *     @return        true if this name begins with the prefix
  */
  public boolean startsWith(Name prefix) {
    if (prefix instanceof NdsName)
      return super.startsWith(prefix);
    else
      return (false);
  }

  /**
  *  Return the string representation of this object.
  */
  public String toString() {
    // store the name in typed string format
    int size = size();                  // number of components
    String components = new String(""); // everything in this

    if (size != 0) {
      // non-zero components, scan through all
      for (int index = size - 1; index >= 0; index--)
        if (index != 0) {
          // Joined last component first with a literal "." rather than the syntax separator. An
          // empty name gives "".
          components = components + get(index) + ".";
        }
        else
          components = components + get(index);
    }

    return components;
  }

}
