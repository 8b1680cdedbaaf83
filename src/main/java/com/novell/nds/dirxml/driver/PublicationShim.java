package com.novell.nds.dirxml.driver;

/**
 * The PublicationShim provides methods called by the Shim in order to provide publication operation context
 * into the driver.
 */
public interface PublicationShim
{
   /**
      This method is called initially by the Shim to establish parameters and non-volatile state of the driver.
      initXml document used to supply parameters to the driver.

      returns set of configuration xml information.
    */
   public XmlDocument init(XmlDocument initXml);

   public XmlDocument start(XmlCommandProcessor xmlCmdProcessor);

}
