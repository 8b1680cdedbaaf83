package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCHoldValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
Represents the hold attribute value used in DXEvent.
*/

public final class DSEHold extends JCHoldValue implements DSEAttributeValue
{
   /**
    * Element names for the aggregate XML form; index 0 is the entry DN and index 1 the amount, and
    * toXML, equals and fromXML all rely on this order.
    */
   private static final String[] strAllowed =
   {
      "holdEntryDn",
      "holdAmount"
   };
   /** Creates a new DSEHold for the given Attribute.
   @param name the name of the Attribute.
   */
   protected DSEHold( String name )
   {
      attributeName = name;
      syntax = 26;
   }

   /** Creates a new DSEHold from the given stream.
   @param in a DxEventInputStream.
   @param name the name of the Attribute.
   */
   protected DSEHold( DxEventInputStream in, String name ) throws IOException
   {
      attributeName = name;
      syntax = 26;

      // The fields must be read in stream order: entry ID, DN string, then amount.
      long id = in.readEntryID();
      String dn = in.readString();
      setAmount( in.read_uint32() );
      try
      {
         // The local name looked up by entry ID replaces the DN read from the stream; if the
         // lookup fails with DSErr, the streamed DN is kept.
         dn = DDSIndirect.getLocalEntryName( id, 16 );
      }
      catch( DSErr ex )
      {
      }

      // Convert the DN form
      setEntryDN( Driver.changeDNForm( dn ) );
   }

   /**
   Creates a new DSEHold from the given JCHoldValue.
   @param hold a JCHoldValue.
   */
   public DSEHold( JCHoldValue hold )
   {
      // The entry DN is converted with Driver.changeDNForm before it is stored, the same as in the
      // stream constructor.
      super( hold.attributeName,
         hold.operation,
         hold.flags,
         hold.timestamp,
         hold.getAmount(),
         Driver.changeDNForm( hold.getEntryDN() ) );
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
   Converts this DSEHold to an XML Element.
   @param element an XML Element.
   */
   public void toXML( Element element )
      throws DOMException
   {
      String[] name = new String[ 2 ];
      name[ 0 ] = strAllowed[ 0 ];
      name[ 1 ] = strAllowed[ 1 ];

      String[] value = new String[ 2 ];
      value[ 0 ] = getEntryDN();
      // The amount is written as a signed decimal int.
      value[ 1 ] = Integer.toString( getAmount() );

      DSEUtil.createAggregateValueElement( element, name, value );
   }

   /**
   Tests this DSEHold for equality with an XML Element.
   @param element an XML Element.
   @return true if this DSEHold equals an XML Element.
   */
   public boolean equals( Element element )
   {
      boolean result = false;

      try
      {
         String[] value = new String[ 2 ];
         int[] index = new int[ 2 ];
         // validate2 fills index so that value[index[i]] holds the text for strAllowed[i],
         // whatever order the child elements appear in.
         DSEUtil.validate2( element, strAllowed, index, value );
         // The DN is compared case-sensitively here, although hashCode upper-cases it. Any parse
         // or validation failure leaves the result false.
         result =
            value[ index[ 0 ] ].equals( getEntryDN() ) &&
            Integer.valueOf( value[ index[ 1 ] ] ).intValue() ==
            getAmount();
      }
      catch( Exception e )
      {
      }

      return result;
   }

   /**
   Converts an XML Element to this DSEHold;
   @param element an XML Element.
   */
   public void fromXML( Element element ) throws DOMException, VRDException
   {
      try
      {
         String[] value = new String[ 2 ];
         int[] index = new int[ 2 ];
         DSEUtil.validate2( element, strAllowed, index, value );

         setEntryDN( value[ index[ 0 ] ] );
         // A non-numeric amount becomes a VRDException; the DN is already set by then, so a failed
         // call leaves this value partly updated.
         setAmount( Integer.valueOf( value[ index[ 1 ] ] ) );
      }
      catch( NumberFormatException e )
      {
         throw new VRDException( e );
      }
   }

   /**
   Encrypts the data in this DSEHold.
   @param key the key to use to encrypt the data.
   */
   public void encrypt( byte[] key ) throws VRDException
   {
      // Only the DN is encrypted; the amount stays in clear.
      setEntryDN( DSEUtil.encrypt( getEntryDN(), key ) );
   }
   /**
   Decrypts the data in this DSEHold.
   @param key the key to use to decrypt the data.
   */
   public void decrypt( byte[] key ) throws VRDException
   {
      setEntryDN( DSEUtil.decrypt( getEntryDN(), key ) );
   }

   /**
   Returns a hash code value for this DSEHold object.
   @return a hash code value for this DSEHold object.
   */
   public int hashCode()
   {
      int hash = 0;

      String dn = getEntryDN();
      // A null DN adds nothing to the hash; upper-casing makes DNs that differ only in case hash
      // the same.
      if( dn != null )
         hash += dn.toUpperCase().hashCode();

      int amt = getAmount();
      hash += amt;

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
   Compares this DSEHold with a DSEAttributeValue.
   @param other a DSEAttributeValue.
   @return true if this DSEHold is equal to the DSEAttributeValue.
   */
   public boolean equals( DSEAttributeValue other )
   {
      return compareTo( other ) == 0;
   }

   /**
   Compares this DSEHold with a JCValue.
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

      JCHoldValue hold = (JCHoldValue)other;
      // Throws NullPointerException when either DN is null.
      result = getEntryDN().compareTo(
         hold.getEntryDN() );
      if( result == 0 )
         result = getAmount() - hold.
            getAmount();

      return result;
   }
}
