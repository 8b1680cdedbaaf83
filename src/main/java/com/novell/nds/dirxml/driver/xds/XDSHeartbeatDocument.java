package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;

/**
 * Holds XDS information of a heartbeat document.
 * 
 */
public class XDSHeartbeatDocument 
   extends DocumentImpl 
   implements WriteableDocument, StatusDocument
{

   /*================================================================
    * Constructors for creating <input> documents
    *===============================================================*/
   /**
    * The default constructor for a heartbeat document.  This constructor
    * assumes that the highest version of NDS and of the DTD is in use.  It is
    * used in conjunction with {@link XDSHeartbeatDocument#toXML()}
    */
   public XDSHeartbeatDocument(){
      // The heartbeat element is appended straight away, so even a document that is converted at
      // once holds a heartbeat.
      super("input",1, NDSVersion.CURRENT, DTDVersion.CURRENT);
      Lib.StatusDocument_appendHeartbeat(this);
   }

   /**
    * The alternate constructor for a heartbeat document.  This constructor
    * assumes that the highest version of NDS is in use; the DTD version must
    * be at least 1.1.  It is used in conjunction with
    * {@link XDSHeartbeatDocument#toXML()}
    */
   public XDSHeartbeatDocument(DTDVersion dtdVersion){
      // Java requires the super call first, so the DTD version can only be checked once the
      // document already exists.
      super("input",1, NDSVersion.CURRENT, dtdVersion);
      // A DTD version below 1.1 is refused with an unchecked exception, before any heartbeat is
      // appended.
      if(LT(DTDVersion.V1_1)){
         throw new IllegalArgumentException(Errors.WrongDTDVersion(
            DTDVersion.V1_1.toString()));
      }
         Lib.StatusDocument_appendHeartbeat(this);
   }

  /**
   * See documentation in {@link WriteableDocument#appendSourceElement()}.
   */
   public XDSSourceElement appendSourceElement() {
      // The result is kept in the field, so later calls hand the existing source element to Lib
      // again.
      source = Lib.WriteableDocument_appendSourceElement(this, source);
      return source;
   }

/**
 *  See documentation in {@link WriteableDocument#empty()}.
 */
public void empty() {
  Lib.WriteableDocument_setEmpty(this);
}

   /*================================================================
    * Methods for validating <input> documents
    *==============================================================*/
  /**
   * See documentation for {@link ElementImpl#validate()}.
   */
   public void validate() 
      throws XDSParseException{}

   /*================================================================
    * Methods for producing output documents.
    *===============================================================*/

   public XmlDocument toXML(){ return Lib.WriteableDocument_toXML(this);
}
   /**
    *  See documentation in 
    * {@link StatusDocument#appendStatusElement()}.
    */
   public XDSStatusElement appendStatusElement(){
      return Lib.StatusDocument_appendStatusElement(this);
   }
}
