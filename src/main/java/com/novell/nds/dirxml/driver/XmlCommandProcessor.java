package com.novell.nds.dirxml.driver;

/**
  * Defines a custom command processor.
  */
public interface XmlCommandProcessor
{
	/**
	  * Executes a command document, using the given query processor
	  * where queries are needed, and returns the result document.
	  */
	XmlDocument execute(XmlDocument criteria, XmlQueryProcessor qryProcessor);
}
