package com.novell.nds.dirxml.driver.xds;

/**
 * The superclass of all XDS exceptions.
 * 
 */
public class XDSException extends java.lang.Exception{

	/**
	 *  The next exception in the chain.
	 */
	 private  XDSException next;

 /**
  *  Constructs an XDSException specifying a detailed message.
  * @param  message  a description of the exception.
  */
	 public XDSException(String message){ super(message); }

	 /**
	  *  Constructs an XDSException
	  */
	 public XDSException(){super();}

	 /**
	  *  See documentation for {@link java.sql.SQLException#setNextException(java.sql.SQLException)}.
	  */
	 public void setNextException( XDSException ex){
		 // This replaces any exception already linked here. A chain ends at the first exception
		 // whose next is null.
		 next = ex;}

	 /**
	  *  See documentation for {@link java.sql.SQLException#getNextException()}.
	  */
	 public XDSException getNextException(){
		 return next;}

}
