package com.novell.nds.dirxml.driver;

/**
 * Provides methods called by the Shim which provide initialization and processing context into the driver.
 */
public interface SubscriptionShim extends XmlCommandProcessor
{
   /**
      This method is called initially by the Shim to establish parameters and return non-volatile state of the driver.
      initXml document used to supply parameters to the driver.

      returns set of configuration xml information.
    */
   public XmlDocument init(XmlDocument initXml);

   /**
      This is called when a command is passed to the driver via the Shim.
      cmdCriteria document of xml commands to be processed.

      returns set of results for the operation
    */
   public XmlDocument execute(XmlDocument cmdCriteria, XmlQueryProcessor qProc);

}
