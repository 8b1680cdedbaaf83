package com.novell.nds.dirxml.driver.xds;

/**
 * A driver parameter element.
 */
public interface ParamElement extends TextParent {

	String getDisplayName();

	boolean isContentSensitive();

	/**
	 * Parameter combines this with OR across every element of one tag.
	 */
	boolean hasContent();
}
