package com.novell.nds.dirxml.engine.command;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.events.values.DSEValueTimeStamp;

import org.w3c.dom.Element;

/**
 * Command handler that starts a Driver object.
 *
 */

class CmdDriverStart extends CmdSetDriverState implements CommandHandler
{
	/**
	 * Throws DSErr if the local context for directory calls cannot be created.
	 */
	CmdDriverStart() throws DSErr
	{
		super();
	}

	/**
	 * Returns the name of the command tag that this handler is for. This name
	 * is that that the command Element will have as it's localName.
	 *
	 * @return The command tag name.
	 */

	public String getCommandName()
	{
		// Must match the command element's node name for CommandProcessor to route to this
		// handler.
		return "driver-start";
	}

	/**
	 * Performs the work based on the command element. The
	 * Driver is verified to ensure that it is in the right state, the
	 * requested state is set and a status is added to the response.
	 *
	 * @param commandElement The command element as passed in by the Driver shim.
	 *				This is an element of the document that stats with a <dirxml-command>
	 *				element.
	 *
	 * @param commandId The ID of the command.
	 *
	 * @param responseElement The status element is added as a child of this element.
	 *
	 * @param eventTime The target source time stamp to be assigned to any status
	 *				information generated.
	 */

	@Override
	public void handleCommand(	Element commandElement,
								String commandId,
								Element responseElement,
								DSEValueTimeStamp eventTime)
	{
		// State 1 is accepted only from stopped; if the driver is already running the status is
		// reported at level 2, not 3.
		super.setDriverState(
					commandElement,
					1, // starting
					commandId,
					responseElement,
					eventTime);
	}
}
