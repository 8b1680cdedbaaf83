package com.novell.nds.dirxml.driver.xds;

/**
 * A document holding both status and state.
 */
public interface StatusStateDocument extends StatusDocument, StateDocument {
}
