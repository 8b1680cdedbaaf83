/*
 * Holds a single octet-string attribute value and converts it between the cache stream, a DOM
 * element and encrypted form. When read from the cache while DDSIndirect.isOffline() is false, a
 * "Private Key" value is passed through DSEUtil.s3. A "Private Key" or "CA Private Key" value
 * additionally has its first two 4-byte words byte-reversed when DHUtil.getNativeLoHi() is false.
 * toXML writes base64 under "octet" unless setInterpretAsXml(true) was called, in which case
 * DSEUtil.asXML renders the bytes. equals(Element) and fromXML both parse through
 * DSEUtil.validateOctet.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64OutputStream;
import com.novell.nds.dhutil.DHUtil;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.CorruptCacheException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;
import java.util.Arrays;

import novell.jclient.JCOctetstringValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSEOctetString extends JCOctetstringValue implements DSEAttributeValueXml
{
  /** When set, the octets are rendered as XML instead of base64. */
  protected boolean interpretAsXml=false;
  
	/**
	 * Both names are matched against the attribute name without regard to case.
	 */
	private static final String PRIVATE_KEY = "Private Key";
	private static final String CA_PRIVATE_KEY ="CA Private Key";

  protected DSEOctetString(String inAttributeName)
  {
    attributeName=inAttributeName;
    syntax=9;
  }

  protected DSEOctetString(DxEventInputStream dxis, String inAttributeName) throws IOException
  {
    attributeName=inAttributeName;
    syntax=9;

    byte[] byteArr=dxis.readOctets();
		// Any Throwable from s3 surfaces as a CorruptCacheException carrying its message.
		if (attributeName.equalsIgnoreCase(PRIVATE_KEY) && !DDSIndirect.isOffline() ) {
			try
			{
				byteArr = DSEUtil.s3(byteArr);
			} catch (Throwable x) {
        throw new CorruptCacheException(x.getMessage());
            }
		} 

        if ( !DDSIndirect.isOffline() ) {
            if (!DHUtil.getNativeLoHi()) {
                if ( attributeName.equalsIgnoreCase(PRIVATE_KEY) ||
                     attributeName.equalsIgnoreCase(CA_PRIVATE_KEY) ) {
                    // reorderBytes indexes up to position 7, so the value must hold at least eight
                    // bytes here.
                    reorderBytes(byteArr);
                }
            }
        }

    setOctets(byteArr);
  }

  public DSEOctetString(JCOctetstringValue jc)
  {
    super(jc.attributeName, jc.operation, jc.flags, jc.timestamp, jc.getOctets());
  }
  
  public void setInterpretAsXml(boolean inTruth) {
    interpretAsXml=inTruth;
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
    if (interpretAsXml)
      DSEUtil.asXML(getOctets(),typeElem,attributeName);
    else
    {
      byte[] octetstring = getOctets();
      DSEUtil.createValueElement(typeElem, "octet", new String(Base64OutputStream.encode(octetstring)));
      }
  }

  public boolean equals(Element typeElem)
  {
    try
    {
      // Arrays.equals compares byte by byte; if validateOctet throws, the value is treated as not
      // equal.
      return Arrays.equals(getOctets(),DSEUtil.validateOctet(typeElem));
    }
    catch (VRDException e)
    {
      return false;
    }
  }

  /**
   * The previous octets are replaced wholesale; a parse failure throws before anything is set.
   */
  public void fromXML(Element typeElem) throws DOMException, VRDException
  {
    byte[] octetstring = DSEUtil.validateOctet(typeElem);
    setOctets(octetstring);
  }

 /**
  * Security transformations.
  */
  public void encrypt(byte[] key) throws VRDException
  {
    setOctets(DSEUtil.encrypt(getOctets(),key));
  }

  public void decrypt(byte[] key) throws VRDException
  {
    setOctets(DSEUtil.decrypt(getOctets(),key));
  }

 /**
  * Endian manipulation: reverses the byte order of the first two 4-byte words
  */
  private void reorderBytes (byte[] value)
  {
    // Reverses bytes in place within each of the first two words: 01 02 03 04 05 06 07 08 becomes
    // 04 03 02 01 08 07 06 05, and any later bytes are untouched.
    byte temp = value[0];
    value[0]  = value[3];
    value[3]  = temp;

    temp      = value[1];
    value[1]  = value[2];
    value[2]  = temp;

    temp      = value[4];
    value[4]  = value[7];
    value[7]  = temp;

    temp      = value[5];
    value[5]  = value[6];
    value[6]  = temp;

    return;
  }

 /**
  * Set operations
  */
  public int hashCode()
  {
    int hash=0;

    byte[] octetstring = this.getOctets();

    // A null octet array hashes to 0.
    if (octetstring!=null)
      hash+=DSEUtil.hashCode(octetstring);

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

    JCOctetstringValue octval=(JCOctetstringValue) cmp;

    // Once syntaxes match, the argument is cast to JCOctetstringValue and ordered byte-wise by
    // DSEUtil.compareTo.
    return DSEUtil.compareTo(getOctets(),octval.getOctets());
  }

}
