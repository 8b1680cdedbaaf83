package com.novell.nds.dirxml.driver.xds;

/**
 * An element holding any number of &lt;association&gt; elements.
 */
public interface AssociationElementsParent extends XDSElement {
}
