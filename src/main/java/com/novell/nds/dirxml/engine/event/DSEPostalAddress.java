/*
 * Holds a postal address attribute value as a list of address lines, stored in the inherited array
 * and possibly followed by null slots. toXML emits each line before the first null as a "string"
 * component. fromXML resets to a six-slot array and adds each component's text in document order.
 * equals(Element) and hashCode ignore case, while compareTo, which equals(DSEAttributeValue) uses,
 * relies on case-sensitive String.compareTo. encrypt and decrypt build a new array holding exactly
 * the leading lines and store it.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;
import com.novell.xsl.util.Util;

import java.io.IOException;

import novell.jclient.JCPostaladdressValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DSEPostalAddress extends JCPostaladdressValue implements DSEAttributeValue
{
  protected DSEPostalAddress(String inAttributeName)
  {
    attributeName=inAttributeName;
    syntax=18;
  }

  protected DSEPostalAddress(DxEventInputStream dxis, String inAttributeName) throws IOException
  {
    attributeName=inAttributeName;
    syntax=18;

    // Reads a count and then that many strings; a count of zero installs six empty slots instead.
    int num=dxis.readUTF8Length();

    if (num!=0)
    {
      for (int i=0; i<num; i++)
        addAddress(dxis.readString());
    }
    else
    {
      String[] strArr=new String[6];
      setAddresses(strArr);
    }
  }

  public DSEPostalAddress(JCPostaladdressValue jc)
  {
    super(jc.attributeName, jc.operation, jc.flags, jc.timestamp, jc.getAddresses());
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
    String[] addresses=getAddresses();

    int numVals=0;
    if (addresses != null)
      numVals=addresses.length;

    for (int i=0; i<numVals; i++)
      if (addresses[i]==null)
        numVals=i;

    // Only lines before the first null are emitted: {"1 Main", "Apt 2", null} gives two
    // components.
    String[] types=new String[numVals];
    String[] values=new String[numVals];

    for (int i=0; i<numVals; i++)
    {
      types[i]="string";
      values[i]=addresses[i];
    }

    DSEUtil.createAggregateValueElement(typeElem, types, values);
  }

  public boolean equals (Element typeElem)
  {
    boolean result=false;

    NodeList componentElements=typeElem.getElementsByTagNameNS(null,"component");

    String[] addresses=getAddresses();

    int numVals=0;
    if(addresses!=null)
      numVals=addresses.length;

    for (int i=0; i<numVals; i++)
      if (addresses[i]==null)
        numVals=i;

    // The element must have exactly as many component children as there are leading non-null
    // lines.
    result=componentElements.getLength()==numVals;

    if (result==true)
    {
      for (int i=0; i<numVals; i++)
      {
        // Lines are compared by position and without regard to case.
        result=Util.getXSLStringValue(componentElements.item(i)).equalsIgnoreCase(addresses[i]);

        if (result==false)
          break;
      }
    }

    return result;
  }

  public void fromXML(Element typeElem) throws DOMException
  {
    // Unlike the octet-list value, this does not check the component name attribute; every
    // component's text is added.
    NodeList componentElements=typeElem.getElementsByTagNameNS(null,"component");

    //reset the array before adding the new values
    setAddresses(new String[6]);

    for (int i=0; i<componentElements.getLength(); i++)
      addAddress(Util.getXSLStringValue(componentElements.item(i)));
  }

 /**
  * Security transformations.
  */
  public void encrypt(byte[] key) throws VRDException
  {
    String[] addresses=getAddresses();

    int numVals=0;
    if (addresses!=null)
      numVals=addresses.length;

    for (int i=0; i<numVals; i++)
      if (addresses[i] == null)
        numVals=i;

    // enc has exactly numVals slots, and setAddresses(enc) below replaces the six-slot reset, so
    // the stored array carries no null padding.
    String[] enc=new String[numVals];
    setAddresses(new String[6]);

    for (int i=0; i<numVals; i++)
      enc[i]=DSEUtil.encrypt(addresses[i],key);

    setAddresses(enc);  //store it back
  }

  public void decrypt(byte[] key) throws VRDException
  {
    String[] addresses=getAddresses();

    int numVals=0;
    if(addresses!=null)
      numVals=addresses.length;

    for (int i=0; i<numVals; i++)
      if (addresses[i] == null)
        numVals=i;

    // The same sizing applies here: the stored array holds exactly the decrypted leading lines.
    String[] dec=new String[numVals];
    setAddresses(new String[6]);

    for (int i=0; i<numVals; i++)
      dec[i]=DSEUtil.decrypt(addresses[i],key);

    setAddresses(dec);  //store it back
  }

 /**
  * Set operations
  */
  public int hashCode()
  {
    // Sums the uppercased hashes of the leading lines, so neither case nor line order changes the
    // result.
    int hash=0;

    String[] a=this.getAddresses();

    if (a!=null)
    {
      for (int i=0; i<a.length && a[i]!=null; i++)
        hash+=a[i].toUpperCase().hashCode();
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
    if (!(cmp instanceof JCValue))
      return -1;

    int diff=syntax-((JCValue) cmp).syntax;
    if (diff!=0)
      return diff;

    JCPostaladdressValue dse=(JCPostaladdressValue) cmp;

    String[] addresses1=this.getAddresses();
    String[] addresses2=dse.getAddresses();

    // A null array on this side sorts after the other value, and a null array on the other side
    // sorts before it.
    if (addresses1==null)
      return 1;
    if (addresses2==null)
      return -1;

    // The counts include every non-null slot, not only those before the first null.
    int cnt=0;
    int cnt2=0;
    int i=0;
    // calculate the "real" lengths of the arrays.
    for (i=0;i<addresses1.length; i++)
      if (addresses1[i] != null) cnt++;
    for (i=0;i<addresses2.length; i++)
      if (addresses2[i] != null) cnt2++;
    int testval=0;
    for (i=0; i<cnt && i<cnt2; i++)
      if (addresses1[i]!=null && addresses2[i]!=null)
      {
        testval=addresses1[i].compareTo(addresses2[i]);
        if (testval!=0)
          return testval;
      }
    // With all shared lines equal, the value with fewer lines sorts first.
    return cnt-cnt2;
  }
}
