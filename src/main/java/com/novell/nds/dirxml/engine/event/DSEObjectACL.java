package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCAclValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
Represents the objectACL attribute value used in DXEvent.
*/

public final class DSEObjectACL extends JCAclValue implements DSEAttributeValue
{
   /**
    * Element names for the aggregate XML form, in the order protected attribute name, trustee,
    * privileges; all three methods index by this order.
    */
   private static final String[] strAllowed =
   {
      "protectedName",
      "trustee",
      "privileges"
   };
   /** Creates a new DSEObjectACL for the given Attribute.
   @param name the name of the Attribute.
   */
   protected DSEObjectACL( String name )
   {
      attributeName = name;
      syntax = 17;
   }

   /** Creates a new DSEObjectACL from the given stream.
   @param in a DxEventInputStream.
   @param name the name of the Attribute.
   */
   protected DSEObjectACL( DxEventInputStream in, String name ) throws IOException
   {
      attributeName = name;
      syntax = 17;

      // Stream order is entry ID, DN string, schema ID, then privileges.
      long entryId = in.readEntryID();
      String dn = in.readString();
      long schemaId = in.readSchemaID();
      setPrivileges( in.read_uint32() );
      try
      {
         // The protected attribute name comes from the schema ID, not from the stream text.
         setAttributeName(
            DDSIndirect.getLocalSchemaName( schemaId, true ) );
      }
      catch( DSErr ex )
      {
         // An unresolvable schema ID stores the placeholder "Unknown" and logs warning 8022 with
         // the ID truncated to int.
         setAttributeName( "Unknown" );
         StatusLog.logWarning( 8022,
            new Integer( (int)schemaId ) );
      }
      try
      {
         // The local name looked up by entry ID replaces the streamed DN; if the lookup fails with
         // DSErr, the streamed DN is kept.
         dn = DDSIndirect.getLocalEntryName( entryId, 16 );
      }
      catch( DSErr ex )
      {
      }

      // Convert the DN form
      setTrusteeDN( Driver.changeDNForm( dn ) );
   }

   /**
   Creates a new DSEObjectACL from the given JCAclValue.
   @param objectACL a JCAclValue.
   */
   public DSEObjectACL( JCAclValue objectACL )
   {
      // The first attributeName is the attribute holding this value; getAttributeName() is the
      // attribute the ACL protects.
      super( objectACL.attributeName,
         objectACL.operation,
         objectACL.flags,
         objectACL.timestamp,
         objectACL.getAttributeName(),
         Driver.changeDNForm( objectACL.getTrusteeDN() ),
         objectACL.getPrivileges() );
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
   Converts this DSEObjectACL to an XML Element.
   @param element an XML Element.
   */
   public void toXML( Element element )
      throws DOMException
   {
      String[] name = new String[ 3 ];
      name[ 0 ] = strAllowed[ 0 ];
      name[ 1 ] = strAllowed[ 1 ];
      name[ 2 ] = strAllowed[ 2 ];

      String[] value = new String[ 3 ];
      value[ 0 ] = getAttributeName();
      value[ 1 ] = getTrusteeDN();
      // Privileges are held as a long and written in decimal.
      value[ 2 ] = Long.toString( getPrivileges() );

      DSEUtil.createAggregateValueElement( element, name, value );
   }

   /**
   Tests this DSEObjectACL for equality with an XML Element.
   @param element an XML Element.
   @return true if this DSEObjectACL equals an XML Element.
   */
   public boolean equals( Element element )
   {
      boolean result = false;

      try
      {
         String[] value = new String[ 3 ];
         int[] index = new int[ 3 ];
         DSEUtil.validate3( element, strAllowed, index, value );
         // All three fields are compared case-sensitively; a missing element or bad number yields
         // false.
         result =
            value[ index[ 0 ] ].equals( getAttributeName() ) &&
            value[ index[ 1 ] ].equals( getTrusteeDN() ) &&
            Long.valueOf( value[ index[ 2 ] ] ).longValue() ==
            getPrivileges();
      }
      catch( Exception e )
      {
      }

      return result;
   }

   /**
   Converts an XML Element to this DSEObjectACL;
   @param element an XML Element.
   */
   public void fromXML( Element element ) throws DOMException, VRDException
   {
      try
      {
         String[] value = new String[ 3 ];
         int[] index = new int[ 3 ];
         DSEUtil.validate3( element, strAllowed, index, value );

         setAttributeName( value[ index[ 0 ] ] );
         setTrusteeDN( value[ index[ 1 ] ] );
         // A bad privileges number throws after the names are already set, leaving this value
         // partly updated.
         setPrivileges( Long.valueOf( value[ index[ 2 ] ] ) );
      }
      catch( NumberFormatException e )
      {
         throw new VRDException( e );
      }
   }

   /**
   Encrypts the data in this DSEObjectACL.
   @param key the key to use to encrypt the data.
   */
   public void encrypt( byte[] key ) throws VRDException
   {
      // Both names are encrypted, but privileges stay in clear; decrypt must undo the same two
      // fields.
      String dstr = getAttributeName();
      dstr = DSEUtil.encrypt( dstr, key );
      setAttributeName( dstr );

      dstr = getTrusteeDN();
      dstr = DSEUtil.encrypt( dstr, key );
      setTrusteeDN( dstr );
   }
   /**
   Decrypts the data in this DSEObjectACL.
   @param key the key to use to decrypt the data.
   */
   public void decrypt( byte[] key ) throws VRDException
   {
      String dstr = getAttributeName();
      dstr = DSEUtil.decrypt( dstr, key );
      setAttributeName( dstr );

      dstr = getTrusteeDN();
      dstr = DSEUtil.decrypt( dstr, key );
      setTrusteeDN( dstr );
   }

   /**
   Returns a hash code value for this DSEObjectACL object.
   @return a hash code value for this DSEObjectACL object.
   */
   public int hashCode()
   {
      int hash = 0;

      // Only the trustee DN is upper-cased; the protected attribute name hashes case-sensitively.
      String dn = getTrusteeDN();
      if( dn != null )
         hash += dn.toUpperCase().hashCode();

      dn = getAttributeName();
      if( dn != null )
         hash += dn.hashCode();

      hash += (int)getPrivileges();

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
   Compares this DSEObjectACL with a DSEAttributeValue.
   @param other a DSEAttributeValue.
   @return true if this DSEObjectACL is equal to the DSEAttributeValue.
   */
   public boolean equals( DSEAttributeValue other )
   {
      return compareTo( other ) == 0;
   }

   /**
   Compares this DSEObjectACL with a JCValue.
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

      JCAclValue objectACL = (JCAclValue)other;
      // Ordering is by protected attribute name, then trustee DN, then privileges. A null name
      // throws NullPointerException.
      result = getAttributeName().compareTo(
         objectACL.getAttributeName() );
      if( result == 0 )
      {
         result = getTrusteeDN().compareTo(
            objectACL.getTrusteeDN() );
         if( result == 0 )
         {
            // Privileges are truncated to int before subtracting, so large values can overflow and
            // give the wrong sign.
            result = (int)getPrivileges() -
               (int)objectACL.getPrivileges();
         }
      }

      return result;
   }
}
