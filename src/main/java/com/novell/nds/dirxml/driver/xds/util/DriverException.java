package com.novell.nds.dirxml.driver.xds.util;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 This class is used to standarize the generation of exception objects.  The
 default level (error) can be overridden by drivers.
 */
public class DriverException extends Exception
{
	/**
	 These are set to the category of exception that was thrown.  This also may
	 need mapping to something else on the driver side.
	 */
	public final static int CAT_ERROR        = 0x00;
	/**
	 * Categories are bit flags that can be combined. CAT_ERROR (0) means no category is set.
	 */
	public final static int CAT_AUTH         = 0x01;
	public final static int CAT_CONNECT      = 0x02;
	public final static int CAT_RETRY        = 0x04;
	public final static int CAT_FATAL        = 0x08;

	/**
	 The default error level used by all exceptions.  This may be overridden.
	 */
	private final static StatusLevel DEFAULT_LEVEL = StatusLevel.ERROR;

	/**
	 The default type used by all exceptions.  This may be overridden.
	 */
	private final static StatusType DEFAULT_TYPE = StatusType.DRIVER_GENERAL;

	public DriverException(String someMessage)
	{
		message = someMessage;
		init();
		setLevel(DEFAULT_LEVEL);
	}

	private void init()
	{
		category         = CAT_ERROR;
		type             = DEFAULT_TYPE;
		// Starts as the shared Collections.EMPTY_LIST. The add methods check for it by identity
		// and swap in a real list on the first add. Until then, getThrowables returns that
		// immutable list.
		throwables       = Collections.EMPTY_LIST;
		printStackTrace  = false;
		id               = null;
		doc              = null;
		appendDocument   = true;
	}

	///////////////////////////////////////////////////////////////////////////
	//                       MESSAGE PRIVATE INSTANCE DATA
	///////////////////////////////////////////////////////////////////////////

	/**
	 Placeholder to store text that should go into the contents of a status
	 element.
	 */
	private String           message;

	/**
	 Placeholder to store xml that is to be appended (useful for query responses
	 as well as other situations.
	 */
	private XmlDocument      doc;

	private boolean          appendDocument;


	/**
	 Somewhere during construction, the calling method should append element
	 text contents to the source element that are appropriate to explain the
	 cause of the exception.  However, if it is the case that these contents
	 need to be pre-pended, this method should be used.

	 @param someMessage text to pre-pend to the message content
	 */
	public void appendPreMessage(String someMessage)
	{
		// Input rejected by XDSUtil.isValue is ignored. Parts are joined with two spaces: "A"
		// prepended to "B" gives "A  B". The extra capacity of 2 covers that separator.
		if ( XDSUtil.isValue(someMessage) )
		{
			// first message
			if ( message == null )
			{
				message = someMessage;
			}
			// otherwise, preset message, prepend this one
			else
			{
				StringBuffer tmp = new StringBuffer( someMessage.length() + message.length() + 2 );
				tmp.append(someMessage);
				tmp.append("  ");
				tmp.append(message);
				message = tmp.toString();
			}
		}
	}

	/**
	 Somewhere during construction, the calling method should append element
	 text contents to the source element that are appropriate to explain the
	 cause of the exception.  However, if it is the case that these contents
	 need to be appended, this method should be used.

	 @param someMessage text to append to the message content
	 */
	public void appendPostMessage(String someMessage)
	{
		// Same rules as appendPreMessage, except the new text goes last: "A" appended to "B" gives
		// "B  A".
		if ( XDSUtil.isValue(someMessage) )
		{
			// first message
			if ( message == null )
			{
				message = someMessage;
			}
			// otherwise, preset message, append this one
			else
			{
				StringBuffer tmp = new StringBuffer( someMessage.length() + message.length() + 2 );
				tmp.append(message);
				tmp.append("  ");
				tmp.append(someMessage);
				message = tmp.toString();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                       THROWABLE PRIVATE INSTANCE DATA
	///////////////////////////////////////////////////////////////////////////

	/**
	 A list of throwables that have been caught and appended to the current
	 exception.
	 */
	private List throwables;

	/**
	 Set to true if the stack trace of the throwables should be printed.
	 */
	private boolean printStackTrace;

	/**
	 Adds a list of throwables to the exception.

	 @param someThrowables a list of Throwables objects
	 */
	public void addThrowables(List someThrowables)
	{
		if (someThrowables == null)
		{
			return;
		}
		if (throwables == Collections.EMPTY_LIST)
		{
			// Sized to the incoming list, because that is all it will hold right after the first
			// add.
			throwables = new ArrayList(someThrowables.size());
		}
		throwables.addAll(someThrowables);
	}

	/**
	 Adds a throwable to the list of throwables held by this exception.

	 @param someThrowable a Throwable object
	 */
	public void addThrowble(Throwable someThrowable)
	{
		if (someThrowable == null)
		{
			return;
		}
		// dynamic creation of list
		if (throwables == Collections.EMPTY_LIST)
		{
			throwables = new LinkedList();
		}
		throwables.add(someThrowable);
	}

	public void setPrintStackTrace(boolean value)
	{
		printStackTrace = value;
	}

	public void setAppendDocument(boolean value)
	{
		appendDocument = value;
	}

	public boolean getAppendDocument()
	{
		return appendDocument;
	}

	public boolean getPrintStackTrace()
	{
		return printStackTrace;
	}

	public List getThrowables()
	{
		return throwables;
	}

	///////////////////////////////////////////////////////////////////////////
	//                       DRIVER THROWABLE SPEC INSTANCE DATA
	///////////////////////////////////////////////////////////////////////////

	/**
	 The default level of this exception object.  This is to be set by a driver
	 to alter the default level of an exception object to something else.
	 */
	private StatusLevel level;

	public void setLevel(StatusLevel someLevel)
	{
		level = someLevel;
	}

	public StatusLevel getLevel()
	{
		return level;
	}

	private StatusType type;

	/**
	 Sets the type of the exception.  If this method is not called after
	 instantiating a <code>DriverException</code>, the type is the default
	 <b>DRIVER_GENERAL</b>.

	 @param someType the new type for the the exception
	 */
	public void setType(StatusType someType)
	{
		type = someType;
	}

	public StatusType getType()
	{
		return type;
	}

	private int category;

	public void setCategory(int someCategory)
	{
		// Replaces any earlier category rather than adding to it. To keep several flags, pass them
		// OR'd together in one call, e.g. CAT_AUTH | CAT_RETRY = 0x05.
		category = CAT_ERROR;
		category |= someCategory;
	}

	/**
	 Determines if the exception is fatal, either by level or by category.

	 @return determines if the exception is fatal
	 */
	public boolean isFatal()
	{
		// A FATAL level counts even when no category flag is set.
		return level == StatusLevel.FATAL || ( category & CAT_FATAL ) != 0;
	}

	/**
	 Determines if the exception is categorized as authentication related.

	 @return determines if the exception is authentication related
	 */
	public boolean isAuthenticationRelated()
	{
		return ( category & CAT_AUTH ) != 0;
	}

	/**
	 Determines if the exception is categorized as connectivity related.

	 @return determines if the exception is connectivity related
	 */
	public boolean isConnectivityRelated()
	{
		return ( category & CAT_CONNECT ) != 0;
	}

	/**
	 This will return true if an exception is categorized in any manner or if
	 it is a fatal error.

	 @return true if any category is set or the level is fatal
	 */
	public boolean isSpecialCondition()
	{
		// True for any flag, including CAT_RETRY alone.
		return category != CAT_ERROR || level == StatusLevel.FATAL;
	}

	public boolean isRetry()
	{
		return ( category & CAT_RETRY ) != 0;
	}

	/**
	 Returns the message contained by this exception.

	 @return exception contents of this exception
	 */
	public String getMessage()
	{
		// Never returns null; a missing message reads as "".
		return (message == null ? "" : message);
	}

	public void setDocument(XmlDocument someDoc)
	{
		doc = someDoc;
	}

	public XmlDocument getDocument()
	{
		return doc;
	}

	private String id;

	public void setEventID(String someID)
	{
		id = someID;
	}
	public String getEventID()
	{
		return id;
	}
}
