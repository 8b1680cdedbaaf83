package com.novell.nds.dirxml.driver.xds;

import java.util.List;

/**
 * An element holding any number of &lt;association&gt; elements.
 */
public interface AssociationElementsParent extends XDSElement {

	XDSAssociationElement appendAssociationElement(String someText);

	List extractAssociationElements();
}
