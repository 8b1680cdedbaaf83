package com.novell.nds.dirxml.engine.command;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.nds.events.values.DSEValueTimeStamp;

import novell.jclient.JCContext;
import novell.jclient.JCException;

import org.w3c.dom.Element;

/**
 * Abstract class containing common logic for simple Driver state changes.
 *
 */

abstract class CmdSetDriverState
{
	protected static final String ATTR_DRIVER_RDN = "driver-rdn";

	protected static final String ATTR_RDN_FORMAT = "rdn-format";

	/**
	 * One context per handler instance, created at construction and reused for each command.
	 */
	protected JCContext context;

	protected CmdSetDriverState() throws DSErr
	{
		try
		{
			// create a local context which is used for some NDS operations
			context = MiscDS.createLocalContext();
		}
		catch (JCException e)
		{
			throw new DSErr(e.getErrorCode());
		}
	}

	/**
	 * Changes the state of the Driver identified by the <code>driver-rdn</code>
	 * attribute and adds a status element describing the outcome to the
	 * response document.
	 *
	 * <p>NOTE: one hidden value of this command is that is may be invoked to
	 * force a driver into schema-processing state so that the schema will be
	 * refreshed.
	 *
	 * @param commandElement The command element as passed in by the Driver shim.
	 *				This is an element of the document that stats with a <dirxml-command>
	 *				element.
	 *
	 * @param responseElement Any responses should be added as children of this
	 * 				element.
	 *
	 * @param eventTime The event time to be added to any status elements.
	 */

	protected void setDriverState(
					Element commandElement,
					int newState,
					String commandId,
					Element responseElement,
					DSEValueTimeStamp eventTime)
	{
		int status = 0;
		String statusText = null;
		boolean alreadyAtRequestedState = false;

		try
		{
			String driverRDN = commandElement.getAttribute(ATTR_DRIVER_RDN);
			String rdnFormat = commandElement.getAttribute(ATTR_RDN_FORMAT);

			// A missing driver-rdn attribute yields an empty string, reported as error -610.
			if (driverRDN.length() <= 0)
				throw new DSErr(-610);

			String driverSetEntryName = DDSServ.getLocalEntryName(MiscDS.getDriverSetID(context), 0);
			XdsDN dn = new XdsDN(driverRDN,
						CommandProcessor.getDNDelims(rdnFormat).toCharArray());

			// The RDN is rewritten in slash form and appended under the driver set's entry name
			// with a backslash.
			long driverEntryID = DDSServ.getLocalEntryID(
						driverSetEntryName
						+ "\\"
						+ dn.getDN("00.\\+=*'".toCharArray()));

			// states: 0 stopped, 1 starting, 2 running, 3 stopping, 11 schema processing
			int currentState = MiscDS.getDriverState(context, driverEntryID);
			switch (currentState)
			{
			// Allowed transitions: running to stopping; stopped to starting or schema processing;
			// starting to stopping. Everything else throws -641.
			case 2:
				if (newState == 1)
				{
					// Set before throwing so the catch reports level 2 rather than 3.
					alreadyAtRequestedState = true;
					throw new DSErr(-641);
				}
				else if (newState != 3)
				{
					throw new DSErr(-641);
				}
				break;
			case 0:
				if (newState == 3)
					throw new DSErr(-641);
				else if (newState != 1
						&& newState != 11)
					throw new DSErr(-641);
				break;
			case 1:
				if (newState != 3)
					throw new DSErr(-641);
				break;
			default:
				// any other current state rejects the request
				throw new DSErr(-641);
			}

			// if the driver is stopped, its start option must permit the change
			if (currentState == 0)
			{
				int startOption = MiscDS.getDriverStartOption(context, driverEntryID);

				// Start options 0, 3 and 4 block leaving the stopped state.
				if (startOption == 0
							|| startOption == 4
							|| startOption == 3)
				{
					throw new DSErr(-641);
				}
			}

			MiscDS.setDriverState(context, driverEntryID, newState);
		}
		catch (DSErr err)
		{
			if (alreadyAtRequestedState)
			{
				status = 2;
				statusText = err.getMessage() + " (Reason: Driver is already in requested state)";
			}
			else
			{
				status = 3;
				statusText = err.getMessage();
			}
		}
		// Exactly one status is added per call; status 0 when the state was set.
		CommandProcessor.addStatus(
					responseElement,
					status,
					eventTime,
					commandId,
					statusText);
	}
}
