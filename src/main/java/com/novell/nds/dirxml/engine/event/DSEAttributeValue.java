package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Specifies the requirements of all attribute value subclasses.  Each subclass
 * represents a single value that can be associated with a single attribute on 
 * a entry.
 */
public interface DSEAttributeValue extends Comparable
{
	/**
	 * Convert the value to XML.  The form of the XML representation is left 
	 * up to the individual subclasses.
	 * @param doEl The value will be added to this element.
	 * @throws DOMException
	 */
	abstract void toXML(Element doEl) throws DOMException;

	/**
	 * Test the data in a DOM element for equality with this value.
	 * @return boolean Whether the generating DOM tree matches this value.
	 */
	abstract boolean equals(Element element);

	/**
	 * Test an instance for equality.  This method behaves exactly like 
	 * equals(Element) except it takes another instance of a class that 
	 * implements this interface.
	 * @return boolean Whether the passed in value matches this value.
	 */
	abstract boolean equals(DSEAttributeValue value);

	/**
	 * Reset the value to match the information in DOM tree.
	 * @param valEl The value will be reset to match the contents of this element.
	 * @throws DOMException
	 */
	abstract void fromXML(Element valEl) throws DOMException, VRDException;

	/**
	 * Encrypt this value using the given password.
	 * @throws VRDException
	 */
	abstract void encrypt(byte[] password) throws VRDException;

	/**
	 * Decrypt this value using the given password.
	 * @param password byte[]
	 * @exception VRDException
	 */
	abstract void decrypt(byte[] password) throws VRDException;

	/**
	 * Return the name of the attribute that this value is associated with.
	 * @return The attribute name.
	 */
	abstract String getAttrName();

	/**
	 * Return the syntax of the attribute that this value belongs to.
	 * @return Syntax ID of the attribute that this value belongs to.
	 */
	abstract int getSyntax();
}
