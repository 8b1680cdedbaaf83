package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.DirXML;
import com.novell.nds.dirxml.engine.PersistentLog;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * This Action performs a Log Event, with the specified data.  If an
 * alternate persistent log is set on the static context, the parameters
 * specified within this action are sent to it.  Note: The Event Id ranges
 * between 1000 - 1999.
 */
class DoGenerateEvent extends Action
{

	private Arg [] args = null;
	private String text1 = null;
	private String text2 = null;
	private String text3 = null;
	private String target = null;
	private String subTarget = null;
	private String data = null;
	private long mimeType = 0;
	private int targetType = 0;
	private int value = 0;
	private int value3 = 0;
	private int eventID = 1000;	// default, range [1000..1999]
	private int level = 7;

	protected DoGenerateEvent ( Element elem, RuleStaticContext context )
		throws VRDException
	{
		super ( elem, context );

		// The id attribute must lie within 1000..1999; the field default is replaced here.
		eventID =
			RuleUtil.getAttrInt ( elem, "id", 0, true, 1000, 1999);
		level =
			getLogLevelFromString ( RuleUtil.getAttrString (
			                            elem, "level", "log-info" ) );
		args = Arg.getArgs ( elem, context );
		// At least one argument is required, and every argument must be type 6.
		if (args == null || args.length == 0)
			throw new VRDException ( 9127, location, "arg-value" );
		// Do not allow any arg types other than arg-value
		for (int i = 0; i < args.length; i++)
		{
			if (args [i].getType () != Arg.TYPE_STRING)
			{
				throw new VRDException ( 9124,
							 args [i].location,
							 args [i].getTypeElementName (),
							 elem.getNodeName () );
			}
		}
	}

	boolean apply ( Element elemCommand, RuleDynamicContext context )
		throws VRDException
	{
		// The fields are reset on each call because the same instance is applied many times;
		// values from an earlier event must not leak into the next.
		text1 = null;
		text2 = null;
		text3 = null;
		target = null;
		subTarget = null;
		data = null;
		mimeType = 0;
		targetType = 0;
		value = 0;
		value3 = 0;

		// evaluate the arguments and map to the command parameters
		for (int i = 0; i < args.length; i++)
		{
			String argName = args [i].getName ();
			// Unnamed arguments and unknown names are ignored.
			if (argName == null)
				continue;

			// The Arg is a Name,Value pair for a command argument
			if (argName.equalsIgnoreCase ( "target" ))
			{
				target = args [i].evaluate ( elemCommand, context ).toString ();
			}
			else if (argName.equalsIgnoreCase ( "subtarget" ))
			{
				subTarget =
				    args [i].evaluate ( elemCommand, context ).toString ();
			}
			else if (argName.equalsIgnoreCase ( "text1" ))
			{
				text1 =
				    args [i].evaluate ( elemCommand, context ).toString ();
			}
			else if (argName.equalsIgnoreCase ( "text2" ))
			{
				text2 =
				    args [i].evaluate ( elemCommand, context ).toString ();
			}
			else if (argName.equalsIgnoreCase ( "text3" ))
			{
				text3 =
				    args [i].evaluate ( elemCommand, context ).toString ();
			}
			else if (argName.equalsIgnoreCase ( "data" ))
			{
				data =
				    args [i].evaluate ( elemCommand, context ).toString ();
			}
			else if (argName.equalsIgnoreCase ( "value" ))
			{
				try
				{
					// A value that is not an integer is logged as 0 rather than failing the
					// action, for example "abc" gives 0.
					value = new Integer (
					             args [i].evaluate ( elemCommand, context ).toString ()
                                     ).intValue ();
				}
				catch (NumberFormatException nfe)
				{
					value = 0;
				}
			}
			else if (argName.equalsIgnoreCase ( "value3" ))
			{
				try
				{
					value3 = new Integer (
					             args [i].evaluate ( elemCommand, context ).toString ()
                                     ).intValue ();
				}
				catch (NumberFormatException nfe)
				{
					value3 = 0;
				}
			}
			else if (argName.equalsIgnoreCase ( "target-type" ))
			{
				try
				{
					targetType = new Integer (
					             args [i].evaluate ( elemCommand, context ).toString ()
                                     ).intValue ();
				}
				catch (NumberFormatException nfe)
				{
					targetType = 0;
				}
			}
			else if (argName.equalsIgnoreCase ( "data-type" ))
			{
				try
				{
					// mimeType is a long field, but the text is still parsed as an int, so values
					// above the int range give 0.
					mimeType = new Integer (
					               args [i].evaluate ( elemCommand, context ).toString ()
					           ).intValue ();
				}
				catch (NumberFormatException nfe)
				{
					mimeType = 0;
				}
			}
		}

		// An alternate log set on the static context takes priority over the persistent log.
		if (staticContext.altPersistentLog != null)
		{
			// call event log interface with command parameters
			staticContext.altPersistentLog.logEvent (
			    staticContext, context, eventID, level,
			    target, targetType, subTarget,
			    text1, text2, text3,
			    value, value3,
			    mimeType, data );
		}
		else
		{
			if (!DirXML.isExternal())
			{
				// log this event through the persistent log
				PersistentLog.logUserEvent (
				    eventID, level, target, targetType, subTarget,
				    text1, text2, text3, value, value3,
				    mimeType, data );
			}
			else
			{
				// outside of DirXML the event is only traced
				staticContext.tracer.trace ( "rct_user_event",
				                             RuleConstants.messageSource );
			}
		}
		return false;
	}

	/**
	 * Convert from a log-level string into a log level code.
	 *
	 * @param logLevelStr A String representation of the log level.
	 * @return the log level code.
	 */
	int getLogLevelFromString ( String logLevelStr )
	{
		// A null or unknown level string falls back to 7, the same value as log-info.
		if (logLevelStr == null)
			return 7;

		if (logLevelStr.equalsIgnoreCase ( "log-emergency" ))
			return 1;
		if (logLevelStr.equalsIgnoreCase ( "log-alert" ))
			return 2;
		if (logLevelStr.equalsIgnoreCase ( "log-critical" ))
			return 3;
		if (logLevelStr.equalsIgnoreCase ( "log-error" ))
			return 4;
		if (logLevelStr.equalsIgnoreCase ( "log-warning" ))
			return 5;
		if (logLevelStr.equalsIgnoreCase ( "log-notice" ))
			return 6;
		if (logLevelStr.equalsIgnoreCase ( "log-info" ))
			return 7;
		if (logLevelStr.equalsIgnoreCase ( "log-debug" ))
			return 8;

		return 7;
	}
}
