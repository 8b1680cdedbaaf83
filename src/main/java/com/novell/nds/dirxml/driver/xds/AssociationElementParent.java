package com.novell.nds.dirxml.driver.xds;

/**
 * An element holding at most one &lt;association&gt;.
 */
public interface AssociationElementParent extends XDSElement {
}
