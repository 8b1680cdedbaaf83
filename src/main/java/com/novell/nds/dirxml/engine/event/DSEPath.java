/*
 * Holds a path attribute value made of a namespace number, a volume DN and a volume path. Reading
 * from the cache takes an entry ID, a DN, the namespace and the path. It prefers the name looked
 * up for the entry ID over the DN in the stream. toXML and fromXML use three components named as
 * in strAllowed, and after DSEUtil.validate3 the value for the k-th name is read as arr[idx[k]].
 * encrypt and decrypt transform only the two strings and leave the namespace as it is.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCPathValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSEPath extends JCPathValue implements DSEAttributeValue
{
  /**
   * The order fixes idx positions: 0 is nameSpace, 1 is volume, 2 is path, as read in
   * equals(Element) and fromXML.
   */
  private static final String[] strAllowed = {"nameSpace","volume","path"};
  
  protected DSEPath(String inAttributeName)
  {
    attributeName=inAttributeName;
    syntax=15;
  }

  protected DSEPath(DxEventInputStream dxis, String inAttributeName) throws IOException
  {
    attributeName=inAttributeName;
    syntax=15;

    // All four fields are read in this fixed order even when the DN is later replaced, so the
    // stream position stays aligned.
    long oid=dxis.readEntryID();
    String dn=dxis.readString();
    int nameSpace=dxis.read_uint32();
    String volumePath=dxis.readString();

    try
    {
      // A DSErr from the lookup leaves the DN read from the stream in place.
      dn=DDSIndirect.getLocalEntryName(oid,16);
    }
    catch (DSErr e)
    {
      //keep the name read from the stream
    }
		setNameSpace(nameSpace);
    // Whichever DN was kept goes through Driver.changeDNForm before being stored.
    setVolumeDN(Driver.changeDNForm(dn));
    //only set a path when one was read
    if (volumePath!=null && volumePath.length()>0)
	    setVolumePath(volumePath);
  }

  public DSEPath(JCPathValue jc)
  {
    // The copy constructor also passes the volume DN through Driver.changeDNForm.
    super(jc.attributeName,jc.operation,jc.flags,jc.timestamp,
          Driver.changeDNForm(jc.getVolumeDN()),jc.getVolumePath(),jc.getNameSpace());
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
    DSEUtil.createAggregateValueElement(typeElem,
      new String[]{"nameSpace","volume","path"},
      new String[]{Integer.toString(getNameSpace()),getVolumeDN(),getVolumePath()});
  }

  public boolean equals (Element typeElem)
  {
    boolean result=false;

    try
    {
      int idx[]=new int[3];
      String[] arr=new String[idx.length];

      DSEUtil.validate3(typeElem,strAllowed,idx,arr);

      // The volume DN and path are compared case-sensitively here; a non-numeric namespace or any
      // other exception yields false.
      result=Integer.valueOf(arr[idx[0]]).intValue()==getNameSpace() //nameSpace
              && arr[idx[1]].equals(getVolumeDN())                  //volume
              && arr[idx[2]].equals(getVolumePath());               //path
    }
    catch (Exception e)
    {
      result=false;
    }

    return result;
  }

  public void fromXML(Element typeElem) throws DOMException, VRDException
  {
    try
    {
      int idx[]=new int[3];
      String[] arr=new String[idx.length];

      DSEUtil.validate3(typeElem,strAllowed,idx,arr);

      // A non-numeric namespace throws NumberFormatException, which is wrapped in VRDException.
      setNameSpace(Integer.valueOf(arr[idx[0]]));
      setVolumeDN(arr[idx[1]]);
      setVolumePath(arr[idx[2]]);
    }
    catch (NumberFormatException e)
    {
      throw new VRDException(e);
    }

    return;
  }

 /**
  * Security transformations.
  */
  public void encrypt(byte[] key) throws VRDException
  {
    setVolumeDN(DSEUtil.encrypt(getVolumeDN(), key));
    setVolumePath(DSEUtil.encrypt(getVolumePath(), key));
  }

  public void decrypt(byte[] key) throws VRDException
  {
    setVolumeDN(DSEUtil.decrypt(getVolumeDN(), key));
    setVolumePath(DSEUtil.decrypt(getVolumePath(), key));
  }

 /**
  * Set operations
  */
  public int hashCode()
  {
    // The volume DN is uppercased before hashing, so DNs differing only in case hash alike; the
    // path is hashed as is, and the namespace number is added.
    int hash=0;
    String po=null;

    po=getVolumeDN();
    if (po!=null)
      hash+=po.toUpperCase().hashCode();
    po=getVolumePath();
    if (po!=null)
          hash+=po.hashCode();
    hash+=getNameSpace();          // embedded nameSpace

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

    int testval=0;
    JCPathValue dsep=(JCPathValue) cmp;

    // Orders by volume DN, then volume path, then namespace, using case-sensitive String.compareTo
    // for both strings.
    testval=getVolumeDN().compareTo(dsep.getVolumeDN());
    if (testval==0)
    {
      testval=getVolumePath().compareTo(dsep.getVolumePath());
      if (testval==0)
      {
        testval=getNameSpace()-dsep.getNameSpace();
      }
    }
    return testval;
  }
}
