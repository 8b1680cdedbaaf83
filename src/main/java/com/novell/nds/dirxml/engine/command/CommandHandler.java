package com.novell.nds.dirxml.engine.command;

import com.novell.nds.events.values.DSEValueTimeStamp;

import org.w3c.dom.Element;

/**
 * Defines the interface the the CommandProcessor uses to communicate with
 * handlers for individual types of command elements.
 *
 */

public interface CommandHandler
{
	/**
	 * Returns the name of the command tag that this handler is for. This name
	 * is that that the command Element will have as it's localName.
	 *
	 * @return The command tag name.
	 */

	String getCommandName();

	/**
	 * Performs the work based on the command element. The
	 * error conditions should be verified, the appropriate
	 * command sent to the
	 * Driver and the results returned to the
	 * Driver.
	 *
	 * @param commandElement The command element as passed in by the Driver shim.
	 *				This is an element of the document that stats with a <dirxml-command>
	 *				element.
	 *
	 * @param commandId The ID of the command.
	 *
	 * @param statusElement Status elements for the command are added as
	 *				children of this element.
	 *
	 * @param eventTime The target source time stamp to be assigned to any status
	 *				information generated.
	 */

	void handleCommand(	Element commandElement,
						String commandId,
						Element statusElement,
						DSEValueTimeStamp eventTime);
}
