package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.xml.dom.DocumentFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the documents of the engine's XML vocabulary: the nds envelope,
 * status documents and association elements, and converts status levels.
 */
public final class NdsDtd
{
	/** Status level error (0 success, 1 retry, 2 warning, 3 error, 4 fatal) */
	public static final int LEVEL_ERROR = 3;

	/** Values of the level attribute of status, by level */
	private static final String [] LEVEL_STRINGS = {
		"success", "retry", "warning", "error", "fatal"
	};

	/** Values of the state attribute of association, by state */
	private static final String [] ASSOCIATION_STATES = {
		"disabled", "processed", "pending", "manual", "migrate"
	};

	/** Message keys of the localized level names, by level */
	public static final String LEVEL_SUCCESS_NAME = "ndd_lvsucc";
	public static final String LEVEL_RETRY_NAME = "ndd_lvretr";
	public static final String LEVEL_WARNING_NAME = "ndd_lvwarn";
	public static final String LEVEL_ERROR_NAME = "ndd_lverr";
	public static final String LEVEL_FATAL_NAME = "ndd_lvfatl";

	/**
	 * Indexed by level like LEVEL_STRINGS, so both arrays must keep the same order and length.
	 */
	private static final String [] LEVEL_NAMES = {
		LEVEL_SUCCESS_NAME, LEVEL_RETRY_NAME, LEVEL_WARNING_NAME, LEVEL_ERROR_NAME, LEVEL_FATAL_NAME
	};

	/**
	 * Read by getLocalizedLevelString for the level names in LEVEL_NAMES.
	 */
	private static LocalizedMessageSource messageSource =
		new LocalizedMessageSource("com.novell.nds.dirxml.engine.NdsDtd");

	private NdsDtd()
	{
	}

	/**
	 * Creates a new document &lt;nds dtdversion="2.0" ndsversion="8.x"&gt;&lt;child/&gt;&lt;/nds&gt;.
	 *
	 * @param child the name of the element under nds ("input", "output"...)
	 * @return the child element
	 */
	public static Element createDoc(String child)
	{
		Document doc = DocumentFactory.newDocument();
		// Elements are created in no namespace, so they are found with a null namespace URI.
		Element nds = doc.createElementNS(null, "nds");
		nds.setAttributeNS(null, "dtdversion", "2.0");
		nds.setAttributeNS(null, "ndsversion", "8.x");
		doc.appendChild(nds);
		Element childElement = doc.createElementNS(null, child);
		nds.appendChild(childElement);
		// The child is returned, not the document; callers reach the document through
		// getOwnerDocument.
		return childElement;
	}

	/**
	 * Creates an output document holding one status.
	 *
	 * @param level the status level (0-4)
	 * @param op the operation data to copy to the status, may be null
	 * @param msg the status text, may be null or empty
	 */
	public static Document createStatusDocument(int level, OperationData op, String msg)
	{
		Element output = createDoc("output");
		addStatusElement(output, level, op, msg);
		return output.getOwnerDocument();
	}

	/**
	 * Creates an output document holding the status of an exception.
	 */
	public static Document createStatusDocument(VRDException e, OperationData op)
	{
		Element output = createDoc("output");
		addStatusElement(output, e, op);
		return output.getOwnerDocument();
	}

	/**
	 * Creates an output document holding the status of a throwable; a throwable
	 * that is not a VRDException is reported as one.
	 */
	public static Document createStatusDocument(Throwable t, OperationData op)
	{
		VRDException e = (t instanceof VRDException) ? (VRDException)t : new VRDException(t);
		return createStatusDocument(e, op);
	}

	/**
	 * Appends a status element to output.
	 *
	 * @return the status element
	 */
	public static Element addStatusElement(Element output, int level, OperationData op, String msg)
	{
		Document doc = output.getOwnerDocument();
		Element status = doc.createElementNS(null, "status");
		// A level outside 0-4 is written as "error".
		status.setAttributeNS(null, "level", getLevelString(level));
		if (op != null) {
			op.setTo(status);
		}
		// A null or empty message adds no text node, so the status element stays empty.
		if (msg != null && msg.length() != 0) {
			status.appendChild(doc.createTextNode(msg));
		}
		output.appendChild(status);
		return status;
	}

	/**
	 * Appends the status of an exception to output: its severity as level and
	 * its message as text.
	 *
	 * @return the status element
	 */
	public static Element addStatusElement(Element output, VRDException e, OperationData op)
	{
		return addStatusElement(output, e.getSeverity(), op, e.getMessage());
	}

	/**
	 * Creates an association element.
	 *
	 * @param d the owner document
	 * @param value the association value
	 * @param state -1 for no state attribute, else 0 disabled, 1 processed,
	 *            2 pending, 3 manual, 4 migrate
	 */
	public static Element createAssociationElement(Document d, String value, int state)
	{
		Element assoc = d.createElementNS(null, "association");
		// -1 and any other value outside 0-4 (for example 5) give no state attribute.
		if (state >= 0 && state < ASSOCIATION_STATES.length) {
			assoc.setAttributeNS(null, "state", ASSOCIATION_STATES[state]);
		}
		// A null or empty value gives an empty association element.
		if (value != null && value.length() != 0) {
			assoc.appendChild(d.createTextNode(value));
		}
		return assoc;
	}

	/**
	 * Returns the level of a status element (0 success ... 4 fatal); a missing
	 * or unknown level counts as error.
	 */
	public static int getStatusLevel(Element status)
	{
		// A missing attribute reads as the empty string, which matches no level; the match is
		// case-sensitive, so "Error" also counts as error.
		String level = status.getAttributeNS(null, "level");
		for (int i = 0; i < LEVEL_STRINGS.length; i++) {
			if (LEVEL_STRINGS[i].equals(level)) {
				return i;
			}
		}
		return LEVEL_ERROR;
	}

	/**
	 * Returns the value of the level attribute for a level; out of range gives
	 * "error".
	 */
	public static String getLevelString(int level)
	{
		// For example -1 or 7 both give "error".
		if (level < 0 || level >= LEVEL_STRINGS.length) {
			return LEVEL_STRINGS[LEVEL_ERROR];
		}
		return LEVEL_STRINGS[level];
	}

	/**
	 * Returns the localized name of a level; out of range gives the name of
	 * error.
	 */
	public static String getLocalizedLevelString(int level)
	{
		if (level < 0 || level >= LEVEL_NAMES.length) {
			// Out of range falls back to the key of error, as getLevelString does.
			level = LEVEL_ERROR;
		}
		return messageSource.getMessageString(LEVEL_NAMES[level]);
	}
}
