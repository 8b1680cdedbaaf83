package com.novell.nds.dirxml.engine.command;

import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.events.values.DSEValueTimeStamp;
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.xpath.XPathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Preprocesses command elements and routes them to an appropriate handler.
 *
 */

public class CommandProcessor
{
	public static final String TAG_DIRXML_COMMAND = "dirxml-command";

	public static final String TAG_DIRXML_RESPONSE = "dirxml-response";

	public static final String ATTR_COMMAND_ID = "command-id";

	private static final String VAL_UTF8 = "UTF-8";

	protected static LocalizedMessageSource messageSource = new LocalizedMessageSource(
			"com.novell.nds.dirxml.engine.command.CommandProcessor");

	// Tracing strings
	protected static final String PROCESSING_COMMAND_ELEMENT = "cpt_prcmde";

	protected static final String NO_DETAIL_PROVIDED = "cpt_prnod";

	protected static final String PROCESSING_SUCCESS = "cpt_prnsuc";

	protected static final String PROCESSING_WARNING = "cpt_prnwrn";

	protected static final String PROCESSING_ERROR = "cpt_prnerr";

	protected static final String UNKNOWN_CMD_ID = "cpt_unkn";

	// Error status strings
	protected static final String MSG_BAD_DOCUMENT = "cpr_invdoc";

	protected static final String MSG_INVALID_COMMAND = "cpr_invel";

	/**
	 * Keyed by command name; a second handler with the same name replaces the first.
	 */
	private Map handlers = new HashMap();

	/**
	 * Adds a command handler for this processor.
	 */

	public void addHandler(CommandHandler ch)
	{
		synchronized (handlers)
		{
			handlers.put(ch.getCommandName(), ch);
		}
	}

	/**
	 * Removes a command handler.
	 */

	public void removeHandler(CommandHandler ch)
	{
		synchronized (handlers)
		{
			handlers.remove(ch.getCommandName());
		}
	}

	/**
	 * Parses and processes the <dirxml-command> entities in the document,
	 * returning the <dirxml-response> document as an array of bytes. Each
	 * element under the <dirxml-command> is individually dispatched to the
	 * corresponding command handler.
	 *
	 * @param command The Dirxml command document as a byte array.
	 * @param eventTime A timestamp to assign to any status messages generated
	 *				during processing.
	 * @return The DirXML response document as a byte array.
	 */

	public byte[] processCommand(byte[] command, DSEValueTimeStamp eventTime)
	{
		Element response = constructResponse();

		// Parse the command document
		ByteArrayInputStream in = new ByteArrayInputStream(command);

		XMLParser parser = XMLParserFactory.newParser();
		// A document that fails to parse yields one status at level 3 with no command-id.
		Document commandDoc = parser.parse(in);
		Node entity;
		if (parser.anyErrors() == false)
		{
			// Search for the first <dirxml-command> element at the top level of the document.
			for (entity = commandDoc.getFirstChild(); entity != null; entity = entity.getNextSibling())
			{
				if ((entity.getNodeType() == Node.ELEMENT_NODE)
						&& entity.getNodeName().equals(TAG_DIRXML_COMMAND))
				{
					// Only the first top-level dirxml-command element is processed; later ones are
					// ignored.
					break;
				}
			}

			// Without a dirxml-command element the response has no status at all.
			if (entity != null)
			{
				// For each element under the <dirxml-command>, figure out its
				// handler, and dispatch the request.
				for (Node n = entity.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n.getNodeType() != Node.ELEMENT_NODE)
					{
						continue;
					}

					String commandID;
					CommandHandler handler;
					Element e = (Element)n;
					commandID = e.getAttribute(ATTR_COMMAND_ID);
					// An element with no command-id is reported under a localized placeholder id.
					if (commandID.length() <= 0)
					{
						commandID = messageSource.getMessageString(UNKNOWN_CMD_ID);
					}
					synchronized (handlers)
					{
						// Lookup uses the full node name, so prefixed elements do not match a
						// handler.
						handler = (CommandHandler)handlers.get(n.getNodeName());
					}
					if (handler != null)
					{
						EngineTrace.staticTracer.trace(
								PROCESSING_COMMAND_ELEMENT,
								messageSource,
								n.getNodeName(),
								commandID);
						handler.handleCommand(e, commandID, response, eventTime);
					}
					else
					{
						// Unknown element names get a level 3 status and processing continues with
						// the next element.
						addStatus(response, 3, eventTime, commandID,
								messageSource.getMessageString(MSG_INVALID_COMMAND));
					}
				}
			}
		}
		else
		{
			addStatus(response, 3, eventTime, null,
					messageSource.getMessageString(MSG_BAD_DOCUMENT));
		}

		// Trace the response for verification.
		traceResponse(response);

		// Return the response as a byte array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		try
		{
			// On a write failure the error is logged and whatever bytes were written so far are
			// returned.
			DOMWriter writer = new DOMWriter(response.getOwnerDocument(), out, VAL_UTF8);
			writer.write();
			writer.flush();
		}
		catch (Throwable t)
		{
			StatusLog.logError(9114, t);
		}
		return out.toByteArray();
	}

	/**
	 * Helper method for adding a <status> entity.
	 *
	 * @param responseDoc The response document's root <dirxml-response> element.
	 * @param level The status level.
	 * @param eventTime If non-null, the time to set on the status. Otherwise,
	 *				the current system time and event 0 are used.
	 * @param commandID The ID of command that the status is for.
	 * @param text Additional text to be included with the status.
	 * @return The element added to the response document.
	 */

	public static Element addStatus(
								Element responseDoc,
								int level,
								DSEValueTimeStamp eventTime,
								String commandID,
								String text)
	{
		Document doc = responseDoc.getOwnerDocument();
		Element status = doc.createElementNS(null, "status");
		responseDoc.appendChild(status);

		// Set attributes
		status.setAttributeNS(null, "level", NdsDtd.getLevelString(level));
		if (commandID != null)
		{
			status.setAttributeNS(null, CommandProcessor.ATTR_COMMAND_ID, commandID);
		}

		String timestamp;

		if (eventTime != null)
		{

			// Timestamp is seconds and event number, e.g. 1700000000123 ms with event 5 gives
			// "1700000000#5".
			timestamp = Long.toString(eventTime.getTime().getTime() / 1000) + '#'
						+ eventTime.getEvent();
		}
		else
		{

			timestamp = Long.toString(new Date().getTime() / 1000) + '#' + '0';
		}
		status.setAttributeNS(null, "timestamp", timestamp);

		if (text != null)
		{
			status.appendChild(doc.createTextNode(text));
		}
		return status;
	}

	/**
	 * Given a the DN format (i.e. qualified-dot, qualified-slash, slash, or
	 * ldap) returns the corresponding DN delimiter string appropriate for
	 * calling XdsDN methods.
	 */

	public static String getDNDelims(String format)
	{
		if (format != null)
		{
			if (format.equalsIgnoreCase("qualified-dot"))
				return "10..+=*\\";
			else if (format.equalsIgnoreCase("slash"))
				return "00.\\+=*'";
			else if (format.equalsIgnoreCase("qualified-slash"))
				return "10.\\+=*'";
			else if (format.equalsIgnoreCase("ldap"))
				return "10,,+=*\\\r<>#;\"";
		}
		// Any null or unrecognized format falls back to the dot delimiter string.
		return "00..+=*\\";
	}

	/**
	 * Creates an empty response document and returns its <dirxml-response>
	 * root element.
	 */

	private Element constructResponse()
	{
		Document doc = DocumentFactory.newDocument();
		Element root = doc.createElementNS(null, TAG_DIRXML_RESPONSE);
		doc.appendChild(root);
		return root;
	}

	/**
	 * Recursive walk over siblings and children tracing every status element, colored by level.
	 */
	private void traceResponse(Node start)
	{
		// Skipped entirely when tracing is off.
		if (EngineTrace.staticTracer.getLevel() <= 0)
			return;

		for (Node n = start; n != null; n = n.getNextSibling())
		{

			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("status"))
			{

				Element status = (Element)n;
				int level = NdsDtd.getStatusLevel(status);
				String text = XPathUtil.getNodeValue(status);

				if (level == 0)
				{

					// green
					EngineTrace.staticTracer.pushColor(10);
					EngineTrace.staticTracer.trace(
							PROCESSING_SUCCESS,
							messageSource,
							text.length() == 0 ? messageSource.getMessageString(NO_DETAIL_PROVIDED)
									: text);
					EngineTrace.staticTracer.popColor();
				}
				else if (level != 2 && level != 1)
				{

					// red
					EngineTrace.staticTracer.pushColor(12);
					EngineTrace.staticTracer.trace(
							PROCESSING_ERROR,
							messageSource,
							text.length() == 0 ? messageSource.getMessageString(NO_DETAIL_PROVIDED)
									: text);
					EngineTrace.staticTracer.popColor();
				}
				else
				{

					// yellow
					EngineTrace.staticTracer.pushColor(14);
					EngineTrace.staticTracer.trace(
							PROCESSING_WARNING,
							messageSource,
							text.length() == 0 ? messageSource
									.getMessageString(NO_DETAIL_PROVIDED) : text);
					EngineTrace.staticTracer.popColor();
				}
			}
			traceResponse(n.getFirstChild());
		}
	}

}
