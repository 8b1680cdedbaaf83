package com.novell.nds.dirxml.driver.xds;

import java.util.Map;

/**
 * An element holding driver parameter elements.
 */
public interface ParamParent extends XDSElement {

	ParamElement paramElement(String tagName) throws XDSParameterException;

	String paramText(String tagName) throws XDSParameterException;

	/**
	 * Fills the given map of tag name to {@link Parameter} from the parameter elements.
	 */
	void parameters(Map params) throws XDSParameterException;
}
