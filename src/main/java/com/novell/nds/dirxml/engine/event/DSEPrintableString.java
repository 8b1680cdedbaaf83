/*
 * Holds a single printable-string attribute value and converts it between the cache stream, a
 * "string" DOM value and encrypted form through DSEUtil. equals(Element) and hashCode ignore case.
 * compareTo, which equals(DSEAttributeValue) uses, is case-sensitive.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCPRstringValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSEPrintableString extends JCPRstringValue implements DSEAttributeValue
{

  protected DSEPrintableString(String inAttributeName)
  {
    attributeName=inAttributeName;
    syntax=4;
  }

  protected DSEPrintableString(DxEventInputStream dxis, String inAttributeName) throws IOException
  {
    attributeName=inAttributeName;
    syntax=4;

    setString(dxis.readString());
  }

  public DSEPrintableString(JCPRstringValue jc)
  {
    super(jc.attributeName, jc.operation, jc.flags, jc.timestamp, jc.getString());
  }

  public String getAttrName()
  {
    return attributeName;
  }

 /**
  * Dom transformations
  */
  public void toXML(Element typeElem) throws DOMException
  {
    DSEUtil.createValueElement(typeElem, "string", getString());
  }

  public boolean equals (Element typeElem)
  {
    try
    {
      // If validateString throws VRDException, the catch below lets the method fall through to
      // false.
      return DSEUtil.validateString(typeElem).equalsIgnoreCase(getString());
    }
    catch (VRDException e)
    { }
    
    return false;
  }

  public void fromXML(Element typeElem) throws DOMException, VRDException
  {
    // A validation failure propagates before the stored string changes.
    setString(DSEUtil.validateString(typeElem));
  }

 /**
  * Security transformations.
  */
  public void encrypt(byte[] key) throws VRDException
  {
    setString(DSEUtil.encrypt(getString(), key));
  }

  public void decrypt(byte[] key) throws VRDException
  {
    setString(DSEUtil.decrypt(getString(), key));
  }

 /**
  * Set operations
  */
  public int hashCode()
  {
    // A null string hashes to 0; uppercasing makes "abc" and "ABC" hash alike.
    int hash=0;
    String a=this.getString();

    if (a!=null)
      hash+=a.toUpperCase().hashCode();

    return hash;
  }

  public int getSyntax()
  {
    return syntax;
  }

  public boolean equals(DSEAttributeValue ds)
  {
    return compareTo(ds)== 0;
  }

  public int compareTo(Object cmp)
  {
    if (!(cmp instanceof JCValue))
      return -1;

    int diff=syntax-((JCValue) cmp).syntax;
    if (diff!=0)
      return diff;

    JCPRstringValue dse=(JCPRstringValue) cmp;
    // getString() must be non-null here, since it is dereferenced for the case-sensitive
    // comparison.
    return this.getString().compareTo(dse.getString());
  }
}
