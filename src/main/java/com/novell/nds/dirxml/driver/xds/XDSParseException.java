package com.novell.nds.dirxml.driver.xds;

/**
 * An XDSParseException is thrown when an error is encountered during the parsing of an &lt;nds&gt; XML document.&nbsp; 
 * <br><hr><b>Methods Inherited from class com.novell.nds.dirxml.driver.xds.XDSException:</b>
 * <blockquote><pre>
 * getNextException()		: Extracts the generic XDSException object on the next linked list of exception. 
 * </pre></blockquote><hr>
 */
public class XDSParseException extends XDSException 
{
	/**
	* Constructs an XDSParseException with no description.
	*/
	private XDSParseException()
	{
		// Private, so every instance made outside this class carries a description.
		super();
	}

	/**
	* Constructs an XDSParseException with a specified description.
	*
	* @param		errorMessage	The description of the exception.
	*/
	public XDSParseException(String errorMessage) 
	{
		super(errorMessage);
	}


}//end XDSParseException
