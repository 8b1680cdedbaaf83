package com.novell.nds.dirxml.engine.gcv;

import org.w3c.dom.Document;

/**
 * The engine control values of a driver (dirxml.engine.*), kept as a
 * configuration-values document in DirXML-EngineControlValues.
 */
public class EngineControls extends GCDefinitions
{
	public EngineControls()
	{
	}

	/**
	 * Reads the engine control values of a configuration-values document.
	 */
	public static EngineControls constructFromDocument(Document doc) throws GCVException
	{
		EngineControls controls = new EngineControls();
		controls.read(doc);
		return controls;
	}

	/**
	 * @return the values as a configuration-values document, which
	 *         constructFromDocument reads back
	 */
	public Document toXml()
	{
		// Uses the same writer as any GCDefinitions. This subclass adds nothing of its own to the
		// document.
		return writeXml();
	}
}
