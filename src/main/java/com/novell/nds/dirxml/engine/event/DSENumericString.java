package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCNUstringValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
Represents a Numeric String attribute value used in DXEvent.
*/

public final class DSENumericString extends JCNUstringValue implements DSEAttributeValue
{
   /** Creates a new DSENumericString for the given Attribute.
   @param name the name of the Attribute.
   */
   protected DSENumericString( String name )
   {
      attributeName = name;
      // Syntax code 5 is the value compareTo uses to order this type against other values.
      syntax = 5;
   }

   /** Creates a new DSENumericString from the given stream.
   @param in a DxEventInputStream.
   @param name the name of the Attribute.
   */
   protected DSENumericString( DxEventInputStream in, String name ) throws IOException
   {
      attributeName = name;
      syntax = 5;

      setString( in.readString() );
   }

   /**
   Creates a new DSENumericString from the given JCNUstringValue.
   @param numericString a JCNUstringValue.
   */
   public DSENumericString( JCNUstringValue numericString )
   {
      super( numericString.attributeName,
         numericString.operation,
         numericString.flags,
         numericString.timestamp,
         numericString.getString() );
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
   Converts this DSENumericString to an XML Element.
   @param element an XML Element.
   */
   public void toXML( Element element )
      throws DOMException
   {
      DSEUtil.createValueElement( element,
         "string",
         getString() );
   }

   /**
   Tests this DSENumericString for equality with an XML Element.
   @param element an XML Element.
   @return true if this DSENumericString equals an XML Element.
   */
   public boolean equals( Element element )
   {
      boolean result = false;

      try
      {
         // Equality with XML ignores case, which matches the upper-cased hashCode but not
         // compareTo.
         result = DSEUtil.validateString( element ).
            equalsIgnoreCase( getString() );
      }
      catch( VRDException e )
      {
      }

      return result;
   }

   /**
   Converts an XML Element to this DSENumericString;
   @param element an XML Element.
   */
   public void fromXML( Element element ) throws DOMException, VRDException
   {
      setString( DSEUtil.validateString( element ) );
   }

   /**
   Encrypts the data in this DSENumericString.
   @param key the key to use to encrypt the data.
   */
   public void encrypt( byte[] key ) throws VRDException
   {
      // DSEUtil.encrypt replaces the stored string with its encrypted form; decrypt must use the
      // same key to restore it.
      setString( DSEUtil.encrypt( getString(), key ) );
   }
   /**
   Decrypts the data in this DSENumericString.
   @param key the key to use to decrypt the data.
   */
   public void decrypt( byte[] key ) throws VRDException
   {
      setString( DSEUtil.decrypt( getString(), key ) );
   }


   /**
   Returns a hash code value for this DSENumericString object.
   @return a hash code value for this DSENumericString object.
   */
   public int hashCode()
   {
      int hash = 0;

      String s = getString();
      // Upper-casing keeps the hash consistent with the case-insensitive equals(Element).
      if( s != null )
         hash += s.toUpperCase().hashCode();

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
   Compares this DSENumericString with a DSEAttributeValue.
   @param other a DSEAttributeValue.
   @return true if this DSENumericString is equal to the DSEAttributeValue.
   */
   public boolean equals( DSEAttributeValue other )
   {
      return compareTo( other ) == 0;
   }

   /**
   Compares this DSENumericString with a JCValue.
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

      JCNUstringValue numericString = (JCNUstringValue)other;
      // Case-sensitive and throws NullPointerException on a null string, unlike equals(Element).
      result = getString().compareTo(
         numericString.getString() );

      return result;
   }
}
