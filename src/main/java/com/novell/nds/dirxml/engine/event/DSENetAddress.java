package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64InputStream;
import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCNetaddressValue;
import novell.jclient.JCNetworkAddress;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
Represents the Network Address attribute value used in DXEvent.
*/

public final class DSENetAddress extends JCNetaddressValue implements DSEAttributeValue
{
   /**
    * Element names for the aggregate XML form; index 0 is the address type and index 1 the Base64
    * address bytes.
    */
   private static final String[] strAllowed =
   {
      "netAddrType",
      "netAddr"
   };

   /** Creates a new DSENetAddress for the given Attribute.
   @param name the name of the Attribute.
   */
   protected DSENetAddress( String name )
   {
      attributeName = name;
      syntax = 12;
   }

   /** Creates a new DSENetAddress from the given stream.
   @param in a DxEventInputStream.
   @param name the name of the Attribute.
   */
   protected DSENetAddress( DxEventInputStream in, String name ) throws IOException
   {
      attributeName = name;
      syntax = 12;

      // The type is read before the octets, matching stream order.
      int type = in.read_uint32();
      byte[] data = in.readOctets();
      setAddress( new JCNetworkAddress( type, data ) );
   }

   /**
   Creates a new DSENetAddress from the given JCNetaddressValue.
   @param value a JCNetaddressValue.
   */
   public DSENetAddress( JCNetaddressValue value )
   {
      super( value.attributeName,
         value.operation,
         value.flags,
         value.timestamp,
         value.getAddress() );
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
   Converts this DSENetAddress to an XML Element.
   @param element an XML Element.
   */
   public void toXML( Element element )
      throws DOMException
   {
      String[] name = new String[ 2 ];
      name[ 0 ] = strAllowed[ 0 ];
      name[ 1 ] = strAllowed[ 1 ];

      JCNetworkAddress address = getAddress();
      String[] value = new String[ 2 ];
      value[ 0 ] = Integer.toString( address.getType() );
      // The raw address bytes are Base64-encoded so they can go into XML text.
      value[ 1 ] = new String( Base64OutputStream.encode( address.getAddress(  ) ) );

      DSEUtil.createAggregateValueElement( element, name, value );
   }

   /**
   Tests this DSENetAddress for equality with an XML Element.
   @param element an XML Element.
   @return true if this DSENetAddress equals an XML Element.
   */
   public boolean equals( Element element )
   {
      boolean result = false;
      JCNetworkAddress address = getAddress();

      try
      {
         String[] value = new String[ 2 ];
         int[] index = new int[ 2 ];
         DSEUtil.validate2( element, strAllowed, index, value );
         // The bytes are compared by their Base64 text, so only the exact encoding that toXML
         // would produce matches. Any failure gives false.
         result =
            Integer.valueOf( value[ index[ 0 ] ] ).intValue() ==
            address.getType() &&
            value[ index[ 1 ] ].equals( new String(
               Base64OutputStream.encode
               (
                   address.getAddress( )
               )
            ) );
      }
      catch( Exception e )
      {
      }

      return result;
   }

   /**
   Converts an XML Element to this DSENetAddress;
   @param element an XML Element.
   */
   public void fromXML( Element element ) throws DOMException, VRDException
   {
      try
      {
         String[] value = new String[ 2 ];
         int[] index = new int[ 2 ];
         DSEUtil.validate2( element, strAllowed, index, value );

         try
         {
            // The type is parsed before the bytes are decoded; a bad number and bad Base64 both
            // become a VRDException.
            setAddress( new JCNetworkAddress(
                Integer.valueOf(
                   value[ index[ 0 ] ] ).intValue( ),
                   Base64InputStream.decode( value[ index[ 1 ] ] ) ) );
         }
         catch( IOException e )
         {
            throw new VRDException( e );
         }
      }
      catch( NumberFormatException e )
      {
         throw new VRDException( e );
      }
   }

   /**
   Encrypts the data in this DSENetAddress.
   @param key the key to use to encrypt the data.
   */
   public void encrypt( byte[] key ) throws VRDException
   {
      JCNetworkAddress address = getAddress();
      // Only the address bytes are encrypted; the type is carried into a new JCNetworkAddress
      // unchanged.
      byte[] data = address.getAddress(  );
      data = DSEUtil.encrypt( data, key );
      setAddress( new JCNetworkAddress( address.getType(), data ) );
   }
   /**
   Decrypts the data in this DSENetAddress.
   @param key the key to use to decrypt the data.
   */
   public void decrypt( byte[] key ) throws VRDException
   {
      JCNetworkAddress address = getAddress();
      byte[] data = address.getAddress(  );
      data = DSEUtil.decrypt( data, key );
      setAddress( new JCNetworkAddress( address.getType(), data ) );
   }

   /**
   Returns a hash code value for this DSENetAddress object.
   @return a hash code value for this DSENetAddress object.
   */
   public int hashCode()
   {
      int hash = 0;

      JCNetworkAddress address = getAddress();
      // A null address or null data simply adds nothing, so hashCode never throws on an empty
      // value.
      if( address != null )
      {
         byte[] data = address.getAddress(  );
         if( data != null )
            hash += DSEUtil.hashCode( data );
         hash += address.getType();
      }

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
   Compares this DSENetAddress with a DSEAttributeValue.
   @param other a DSEAttributeValue.
   @return true if this DSENetAddress is equal to the DSEAttributeValue.
   */
   public boolean equals( DSEAttributeValue other )
   {
      return compareTo( other ) == 0;
   }

   /**
   Compares this DSENetAddress with a JCValue.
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

      JCNetworkAddress a = getAddress();
      JCNetworkAddress b = ( (JCNetaddressValue)other ).
         getAddress();
      // A null address on this side sorts first, even when both are null, so two null addresses
      // are never equal.
      if( a == null )
         return -1;
      if( b == null )
         return 1;
      result = a.getType() - b.getType();
      if( result == 0 )
      {
         byte[] dataA = a.getAddress(  );
         byte[] dataB = b.getAddress(  );
         // The byte arrays are compared only when the types are equal.
         result = DSEUtil.compareTo( dataA, dataB );
      }

      return result;
   }
}
