package com.novell.nds.dirxml.driver.xds;

/**
 * A writeable document that can hold &lt;status&gt; elements.
 */
public interface StatusDocument extends WriteableDocument {

	/**
	 * XDSUtil.appendStatus calls this once for every status it reports.
	 */
	XDSStatusElement appendStatusElement();
}
