package com.novell.nds.dirxml.driver.xds;

/**
 * A parameter exception is thrown when a parameter problem is encountered.&nbsp;  Multiple parameter problems on a &lt;nds&gt; document will be reported with multiple exceptions.
 * <br><hr><b>Methods Inherited from class com.novell.nds.dirxml.driver.xds.XDSException:</b>
 * <blockquote><pre>
 * getNextException()		: Extracts the generic XDSException object on the next linked list of exception.
 * </pre></blockquote><hr>
 */
public class XDSParameterException extends XDSException
{
	/**
	 * Stays null when no parameter was given.
	 */
	private Parameter param;

	/**
	* Constructs an XDSParameterException with a specified description.
	*
	* @param		errorMessage	The description of the exception.
	*/
	public XDSParameterException(String errorMessage)
	{
		super(errorMessage);
		param = null;
	}

	/**
	* Constructs an XDSParameterException with no description.
	*/
	public XDSParameterException()
	{}

	/**
	* Constructs an XDSParameterException with a specified description and a parameter.
	*
	* @param		errorMessage	The description of the exception.
	* @param		someParam		The parameter the exception is about.
	*/
	public XDSParameterException(String errorMessage, Parameter someParam)
	{
		super(errorMessage);
		this.param = someParam;
	}

	/**
	* Extracts the Parameter object.
	*/
	public Parameter getParameter()
	{
		return param;
	}

	/**
	 * Appends the parameter exception object in a linked list of parameter exception objects.
	 * @param		someException	The parameter exception to be appended in the next link.
	 * @see #getNext()
	 */
	public void setNext(XDSParameterException someException)
	{
		// Stored in the generic XDSException chain, so getNextException also reaches it.
		super.setNextException((XDSException) someException);
	}

	/**
	 * Extracts the next parameter exception object for this exception object.
	 * Returns null if the next exception is not a parameter exception.
	 * @see #setNext(XDSParameterException)
	 */
	public XDSParameterException getNext()
	{
		// The chain may hold any XDSException; a link of another type makes this return null, so a
		// walk using only getNext stops there.
		Exception e = super.getNextException();
		if ( e instanceof XDSParameterException )
		{
			return (XDSParameterException) e;
		}
		else
		{
			return null;
		}
	}

}//end XDSParameterException
