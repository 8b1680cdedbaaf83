package com.novell.nds.dirxml.driver.xds;

/**
* The type for a ReadAttr result (<A HREF="ReadAttr.html">ReadAttr</A>) (enumeration).
*
* <P>This class only provides symbolic definitions.  Any other use
* is invalid.</P>
*/
public class ReadAttrType {
	/** To have the return values for this ReadAttr request be XML-tagged. */
	public static final ReadAttrType XML = new ReadAttrType("xml");

	/** To have the return values for this ReadAttr request NOT be XML-tagged. */
	public static final ReadAttrType DEFAULT = new ReadAttrType("default");

	private String type;
	private ReadAttrType(String dtdTag) { this.type = dtdTag; }

	/** Static lookup by DTD name; a missing value means default. */
	static ReadAttrType Lookup(String typeName) {
		if (Lib.NoValue(typeName))
			return DEFAULT;
		else if ("default".compareTo(typeName) == 0)
			return DEFAULT;
		else if ("xml".compareTo(typeName) == 0)
			return XML;
		else
			return null;
	}

	public String toString() { return this.type; }
}
