package com.novell.nds.dirxml.engine;

/**
 * Is told of a VRDException that could not be thrown to it, such as an error
 * inside a query or command made from a style sheet.
 */
public interface VRDExceptionListener
{
	/**
	 * @param e the exception that occurred
	 */
	void exceptionNotify(VRDException e);
}
