package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCIntervalValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
Represents the interval attribute value used in DXEvent.
*/

public final class DSEInterval extends JCIntervalValue implements DSEAttributeValue
{
   /** Creates a new DSEInterval for the given Attribute.
   @param name the name of the Attribute.
   */
   protected DSEInterval( String name )
   {
      attributeName = name;
      // Syntax code 27 is the value compareTo uses to order this type against other values.
      syntax = 27;
   }

   /** Creates a new DSEInterval from the given stream.
   @param in a DxEventInputStream.
   @param name the name of the Attribute.
   */
   protected DSEInterval( DxEventInputStream in, String name ) throws IOException
   {
      attributeName = name;
      syntax = 27;

      // The unsigned 32-bit stream value is stored through setInterval.
      setInterval( in.read_uint32() );
   }

   /**
   Creates a new DSEInterval from the given JCIntervalValue.
   @param integer a JCIntervalValue.
   */
   public DSEInterval( JCIntervalValue integer )
   {
      super( integer.attributeName,
         integer.operation,
         integer.flags,
         integer.timestamp,
         integer.getInterval() );
   }

   /**
   Returns the name of the Attribute.
   @return the name of the Attribute.
   */
   public String getAttrName()
   {
      return attributeName;
   }

   /**
   Converts this DSEInterval to an XML Element.
   @param element an XML Element.
   */
   public void toXML( Element element )
      throws DOMException
   {
      DSEUtil.createValueElement( element,
         "interval",
         Long.toString( getInterval() ) );
   }

   /**
   Tests this DSEInterval for equality with an XML Element.
   @param element an XML Element.
   @return true if this DSEInterval equals an XML Element.
   */
   public boolean equals( Element element )
   {
      boolean result = false;

      try
      {
         // Any VRDException from validateNumber means the element is not a valid number and counts
         // as unequal.
         result = DSEUtil.validateNumber( element ) == getInterval();
      }
      catch( VRDException e )
      {
      }

      return result;
   }

   /**
   Converts an XML Element to this DSEInterval;
   @param element an XML Element.
   */
   public void fromXML( Element element )  throws DOMException, VRDException
   {
      // Invalid numeric text makes validateNumber throw VRDException, and the value is left
      // unchanged.
      setInterval( DSEUtil.validateNumber( element ) );
   }

   /**
   Encrypts the data in this DSEInterval.
   @param key the key to use to encrypt the data.
   */
   public void encrypt( byte[] key ) throws VRDException
   {
      // Nothing to encrypt.
   }
   /**
   Decrypts the data in this DSEInterval.
   @param key the key to use to decrypt the data.
   */
   public void decrypt( byte[] key ) throws VRDException
   {
      // Nothing to decrypt.
   }


   /**
   Returns a hash code value for this DSEInterval object.
   @return a hash code value for this DSEInterval object.
   */
   public int hashCode()
   {
      int hash = 0;

      // The hash uses only the low 32 bits of the interval.
      int integer = (int)getInterval();
      hash += integer;

      return hash;
   }


   /**
   Returns the JClient syntax code for this DSEValue.
   @return the JClient syntax code for this DSEValue.
   */
   public int getSyntax()
   {
      return syntax;
   }
   /**
   Compares this DSEInterval with a DSEAttributeValue.
   @param other a DSEAttributeValue.
   @return true if this DSEInterval is equal to the DSEAttributeValue.
   */
   public boolean equals( DSEAttributeValue other )
   {
      return compareTo( other ) == 0;
   }

   /**
   Compares this DSEInterval with a JCValue.
   @param other a JCValue.
   @return a negative integer, zero, or a positive integer if this value is
   less than, equal to, or greater than the specified JCValue.
   */
   public int compareTo( Object other )
   {
      if( !( other instanceof JCValue) )
         return -1;

      int result = syntax - ( (JCValue)other ).syntax;
      if( result != 0 )
         return result;

      JCIntervalValue integer = (JCIntervalValue)other;
      // Both sides are truncated to int before subtracting; large or far-apart values can
      // overflow, so the sign of the result is not reliable.
      result = (int)getInterval() -
         (int)integer.getInterval();

      return result;
   }
}
