package com.novell.nds.dirxml.driver.xds;

/**
 * A writeable document that can hold &lt;init-params&gt; state.
 */
public interface StateDocument extends WriteableDocument {
}
