package com.novell.nds.dirxml.engine.gcv;

import org.w3c.dom.Document;

/**
 * The parameters of a driver shim given as configuration values in the
 * driver, subscriber or publisher options.
 */
public class ShimParams extends GCDefinitions
{
	public ShimParams()
	{
	}

	/**
	 * Reads the parameters of a configuration-values document.
	 */
	public static ShimParams constructShimParams(Document doc) throws GCVException
	{
		ShimParams params = new ShimParams();
		// Throws GCVException for a bad document, as GCDefinitions.read does.
		params.read(doc);
		return params;
	}
}
