package com.novell.nds.dirxml.driver;

/**
 * Implemented by driver to provide initialization into the driver
 * from the Shim and other miscellaneous functions.
 *
 */
public interface DriverShim {

   public XmlDocument init(XmlDocument initXml);
   public XmlDocument shutdown(XmlDocument xml);
   public SubscriptionShim getSubscriptionShim();
   public PublicationShim getPublicationShim();
   public XmlDocument getSchema(XmlDocument params);
}
