package com.novell.nds.dirxml.driver;

/**
  * Defines an interface to query external systems.
  */
public interface XmlQueryProcessor
{
	/**
	  * Sends a query document and returns the results document.
	  */
	XmlDocument query(XmlDocument query);
}
