/*
 * Holds a multi-valued octet-list attribute value and converts it between the event cache stream,
 * a DOM element and encrypted form. Values live in the inherited octet-string array, which can
 * carry trailing null slots. toXML, equals(Element), encrypt and decrypt therefore first count the
 * entries before the first null and process only those. toXML writes each entry as a base64
 * "octet" component, and fromXML and equals(Element) read that same component layout back. encrypt
 * and decrypt swap in a fresh ten-slot array and re-add each transformed entry in the original
 * order.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64InputStream;
import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;
import com.novell.xsl.util.Util;

import java.io.IOException;

import novell.jclient.JCOctetlistValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DSEOctetList extends JCOctetlistValue implements DSEAttributeValue
{

  protected DSEOctetList(String inAttributeName)
  {
    attributeName=inAttributeName;
    syntax=13;
  }

  /**
   * Reads a count and then that many octet strings from the cache stream, appending each in stream
   * order; a count of zero installs an empty ten-slot array, so the value holds an array rather
   * than none.
   */
  protected DSEOctetList(DxEventInputStream dxis, String inAttributeName) throws IOException
  {
    attributeName=inAttributeName;
    syntax=13;

    //read in the octetlist
    int num=dxis.readUTF8Length();

    if (num!=0)
    {
      for (int i=0; i<num; i++)
        addOctetstring(dxis.readOctets());
    }
    else
    {
      byte[][] byteArr=new byte[10][];
      setOctetstrings(byteArr);
    }
  }

  /**
   * Copies attribute name, operation, flags, timestamp and the array returned by getOctetstrings
   * from an existing value.
   */
  public DSEOctetList(JCOctetlistValue jc)
  {
    super(jc.attributeName, jc.operation, jc.flags, jc.timestamp, jc.getOctetstrings());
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
    byte[][] octetlist=getOctetstrings();

    int numVals=0;
    if (octetlist!=null)
      numVals=octetlist.length;


    //only the values up to the first null are used
    for (int i=0; i<numVals; i++)
      if (octetlist[i]==null)
        numVals=i;

    // numVals now counts only the entries before the first null: for {a, b, null, c} it drops from
    // 4 to 2 at i=2, the loop stops, and c is never written.
    String[] types=new String[numVals];
    String[] values=new String[numVals];

    for (int i=0; i<numVals; i++)
    {
      types[i]="octet";
      values[i]=new String(Base64OutputStream.encode(octetlist[i]));
    }

    // Each position pairs the type "octet" with the base64 text of the entry at the same index.
    DSEUtil.createAggregateValueElement(typeElem, types, values);
  }

  public boolean equals (Element typeElem)
  {
    boolean result=false;

    try
    {
      // Component elements are taken in document order and matched by position against the leading
      // non-null entries.
      NodeList componentElements=typeElem.getElementsByTagNameNS(null,"component");

      byte[][] octetlist=getOctetstrings();

      int numVals=0;
      if (octetlist!=null)
        numVals=octetlist.length;

      for (int i=0; i<numVals; i++)
        if (octetlist[i]==null)
          numVals=i;

      // A differing component count decides the result at once, with no per-entry comparison.
      result=componentElements.getLength()==numVals;
      if (result==true)
      {
        for (int i=0; i<numVals; i++)
        {
          Element component=(Element) componentElements.item(i);

          if (component!=null)
          {
            String typeString=component.getAttributeNS(null, "name");
            // A name attribute other than "octet" raises VRDException, which the catch below turns
            // into false.
            if (typeString!=null && !(typeString.equals("octet")))
              throw new VRDException(9000,new Object[]{component.getNodeName(),"name",typeString,"string"});

            // Compares the component text with the base64 encoding of the bytes, so the match is
            // exact and case-sensitive.
            result=Util.getXSLStringValue(component).equals(new String(Base64OutputStream.encode(octetlist[i])));
            if (result==false)
              break;
          }
        }
      }
    }
    catch (VRDException e)
    {
      result=false;
    }
    return result;
  }

  public void fromXML(Element typeElem) throws DOMException, VRDException
  {
    NodeList componentElements=typeElem.getElementsByTagNameNS(null,"component");

    //need to reset the array since it might have elements set
    byte[][] byteArr=new byte[10][];
    // Resetting first means the value afterwards holds only the decoded components, in document
    // order.
    setOctetstrings(byteArr);

    for (int i=0; i<componentElements.getLength(); i++)
    {
      Element component=(Element) componentElements.item(i);
      String typeString=component.getAttributeNS(null, "name");
      // Components already added before a bad name stay in the array when this throws.
      if (typeString!=null && !(typeString.equals("octet")))
        throw new VRDException(9000,
                               new Object[]{component.getNodeName(),"name",typeString,"string"});

      try
      {
        // A base64 decode failure surfaces as a VRDException wrapping the IOException.
        byte[] octetlist=Base64InputStream.decode(Util.getXSLStringValue(component));
        addOctetstring(octetlist);
      }
      catch (IOException e)
      {
        throw new VRDException(e);
      }
    }
  }

 /**
  * Security transformations.
  */
  public void encrypt(byte[] key) throws VRDException
  {
    byte[][] octetlist=getOctetstrings();

    int numVals=0;
    if (octetlist!=null)
      numVals=octetlist.length;


    //only the values up to the first null are used
    for (int i=0; i<numVals; i++)
      if (octetlist[i]==null)
        numVals=i;

    // octetlist still refers to the array read above, so the original entries stay reachable while
    // the cleared array is refilled.
    setOctetstrings(new byte[10][]);

    byte[] byteArr=null;

    for (int i=0; i<numVals; i++)
    {
      byteArr=DSEUtil.encrypt(octetlist[i], key);
      addOctetstring(byteArr);
    }
  }

  public void decrypt(byte[] key) throws VRDException
  {
    byte[][] octetlist=getOctetstrings();

    int numVals=0;
    if (octetlist!=null)
      numVals=octetlist.length;


    //only the values up to the first null are used
    for (int i=0; i<numVals; i++)
      if (octetlist[i]==null)
        numVals=i;

    setOctetstrings(new byte[10][]);

    byte[] byteArr=null;

    for (int i=0; i<numVals; i++)
    {
      byteArr=DSEUtil.decrypt(octetlist[i], key);
      addOctetstring(byteArr);
    }
  }

 /**
  * Set operations
  */
  public int hashCode()
  {
    // Sums the hashes of the leading non-null entries, so the result does not depend on their
    // order.
    int hash=0;

    byte[][] octetlist=this.getOctetstrings();

    if (octetlist!=null)
    {
      for (int i=0; i<octetlist.length && octetlist[i]!=null; i++)
        hash+=DSEUtil.hashCode(octetlist[i]);
    }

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
    // Anything that is not a JCValue sorts before this value.
    if (!(cmp instanceof JCValue))
      return -1;

    // Values of different syntaxes are ordered by the difference of their syntax numbers.
    int diff=syntax-((JCValue) cmp).syntax;
    if (diff!=0)
      return diff;

    JCOctetlistValue dsel=(JCOctetlistValue) cmp;

    byte[][] octetlist1=this.getOctetstrings();
    byte[][] octetlist2=dsel.getOctetstrings();

    if (octetlist1==null)
      return -1;
    if (octetlist2==null)
      return 1;

    int cnt=0;
    int cnt2=0;
    int i;
    // calculate the "real" lengths of the arrays.
    for (i = 0; i < octetlist1.length; i++)
      if (octetlist1[i] != null)
        cnt++;
    for (i = 0; i < octetlist2.length; i++)
      if (octetlist2[i] != null)
        cnt2++;
    int testval = 0;
    // The first position whose entries differ decides the order.
    for (i=0; i<cnt && i<cnt2; i++)
      if (octetlist1[i]!=null && octetlist2[i]!=null)
      {
        testval=DSEUtil.compareTo(octetlist1[i],octetlist2[i]);
        if (testval!=0)
          return testval;
      }
    // When every shared position matches, the shorter list sorts first: 2 entries against 3 gives
    // -1.
    return cnt-cnt2;
  }

 }
