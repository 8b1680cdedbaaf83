package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCIntegerValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
Represents the integer attribute value used in DXEvent.
*/

public final class DSEInteger extends JCIntegerValue implements DSEAttributeValue
{
   /** Creates a new DSEInteger for the given Attribute.
   @param name the name of the Attribute.
   */
   protected DSEInteger( String name )
   {
      attributeName = name;
      // Syntax code 8 is the value compareTo uses to order this type against other values.
      syntax = 8;
   }

   /** Creates a new DSEInteger from the given stream.
   @param in a DxEventInputStream.
   @param name the name of the Attribute.
   */
   protected DSEInteger( DxEventInputStream in, String name ) throws IOException
   {
      attributeName = name;
      syntax = 8;

      // The unsigned 32-bit stream value is stored through setInteger.
      setInteger( in.read_uint32() );
   }

   /**
   Creates a new DSEInteger from the given JCIntegerValue.
   @param integer a JCIntegerValue.
   */
   public DSEInteger( JCIntegerValue integer )
   {
      super( integer.attributeName,
         integer.operation,
         integer.flags,
         integer.timestamp,
         integer.getInteger() );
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
   Converts this DSEInteger to an XML Element.
   @param element an XML Element.
   */
   public void toXML( Element element )
      throws DOMException
   {
      // Long.toString is used because getInteger is widened to long here.
      DSEUtil.createValueElement( element,
         "int",
         Long.toString( getInteger() ) );
   }

   /**
   Tests this DSEInteger for equality with an XML Element.
   @param element an XML Element.
   @return true if this DSEInteger equals an XML Element.
   */
   public boolean equals( Element element )
   {
      boolean result = false;

      try
      {
         // Any VRDException from validateNumber means the element is not a valid number and counts
         // as unequal.
         result = DSEUtil.validateNumber( element ) == getInteger();
      }
      catch( VRDException e )
      {
      }

      return result;
   }

   /**
   Converts an XML Element to this DSEInteger;
   @param element an XML Element.
   */
   public void fromXML( Element element )  throws DOMException, VRDException
   {
      setInteger( DSEUtil.validateNumber( element ) );
   }

   /**
   Encrypts the data in this DSEInteger.
   @param key the key to use to encrypt the data.
   */
   public void encrypt( byte[] key ) throws VRDException
   {
      // Nothing to encrypt.
   }
   /**
   Decrypts the data in this DSEInteger.
   @param key the key to use to decrypt the data.
   */
   public void decrypt( byte[] key ) throws VRDException
   {
      // Nothing to decrypt.
   }


   /**
   Returns a hash code value for this DSEInteger object.
   @return a hash code value for this DSEInteger object.
   */
   public int hashCode()
   {
      int hash = 0;

      // The hash uses only the low 32 bits of the integer.
      int integer = (int)getInteger();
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
   Compares this DSEInteger with a DSEAttributeValue.
   @param other a DSEAttributeValue.
   @return true if this DSEInteger is equal to the DSEAttributeValue.
   */
   public boolean equals( DSEAttributeValue other )
   {
      return compareTo( other ) == 0;
   }

   /**
   Compares this DSEInteger with a JCValue.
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

      JCIntegerValue integer = (JCIntegerValue)other;
      // Both sides are truncated to int before subtracting; large or far-apart values can
      // overflow, so the sign of the result is not reliable.
      result = (int)getInteger() -
         (int)integer.getInteger();

      return result;
   }
}
