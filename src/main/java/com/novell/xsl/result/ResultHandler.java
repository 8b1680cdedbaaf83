package com.novell.xsl.result;

import com.novell.xml.util.NamespaceName;

/**
 * The result handler interface for output. This serves as a common interface
 * through which all output is handled--from a parsed result tree fragment to
 * output.
 * <p>
 * If an implementation is unable to satisfy a parsing request resulting from 
 * an XPath-generated event, it should throw an appropriate ResultException.
 * Note however that any previously serialized data will remain.
 * <p>
 * Some methods do not explicitly state that they may throw an IllegalNodeException
 * or IllegalNameException, but in fact they might, as both are subclasses of
 * ResultException.
 */
public interface ResultHandler
{
	/**
	 * <p>
	 * Output is beginning; the Result must be prepared to receive data and
	 * perform any initialization (e.g., create the document).
	 * </p><p>
	 * This method does not explicitly throw an IllegalNodeException or an
	 * IllegalNameException, but implementations will only perform "valid" 
	 * operations, such as setXXXX(), that might return such an exception.
	 * </p>
	 *
	 * @throws ResultException Thrown if a Result has not been created or if
	 *         that Result cannot write to the provided OutputStream
	 */
	public void startDocument() throws ResultException;
	
	/**
	 * Output is ending; the Result must finalize data output (e.g., close the
	 * stream.
	 * <p>
	 * This method does not explicitly throw an IllegalNodeException or an
	 * IllegalNameException, but implementations will only perform "valid" 
	 * operations, such as setXXXX(), that might return such an exception.
	 * </p>
	 *
	 * @throws ResultException Thrown if the Result cannot finalize the
	 *         underlying object
	 */
	public void endDocument() throws ResultException;

	/**
	 * Start processing an element. If a Result object model supports namespaces,
	 * for example, the namespaces will be qualified with the "namespaceUri."
	 * Otherwise, the Result uses the QName.
	 *
	 * @param qName The element QName, including the prefix
	 * @param namespaceUri The namespaceUri to use for the element
	 * @throws IllegalNameException Thrown if an element cannot be created
	 *         because its QName is invalid
	 * @throws IllegalNodeException Thrown if an attempt has been made to
	 *         append an element node to child nodes having different types
	 * @throws ResultException Thrown in the event a Result provider cannot
	 *         create or access the underlying object
	 */
	public void startElement(String qName, String namespaceUri)
	  throws IllegalNameException, IllegalNodeException, ResultException;

	/**
	 * Complete processing an element.
	 *
	 * @param qName A String containing the QName of the element
	 * @throws ResultException Thrown if an element cannot be terminated
	 */
	public void endElement(String qName) throws ResultException;

	/**
	 * Associate attribute with current element node.
	 *
	 * @param qName The QName of the attribute being associated with the node
	 * @param value A String containing the value of the attribute
	 * @throws AttributeAfterChildException Thrown if the attribute name cannot
	 *         be used because it was declared after other child nodes were
	 *         appended to the element (assuming the object model throws an
	 *         exception in such situations)
	 * @throws IllegalNameException Thrown if the attribute name is not valid
	 * @throws IllegalNodeException Thrown if the attribute node cannot be
	 *         associated with the current element node
	 * @throws ResultException Thrown if an attribute cannot be associated with
	 *         an element
	 */
	public void attribute(String qName, final String value)
	  throws AttributeAfterChildException, IllegalNameException,
	  IllegalNodeException, ResultException;

	/**
	 * Output text characters.
	 *
	 * @param data The text data to be inserted as Text nodes into the current
	 *        element
	 * @throws IllegalNodeException Thrown if the Result object model (in the
	 *         interest of maintaining valid transformation) is unable to
	 *         append a Text node to the current node (e.g., a localName cannot 
	 *         contain Text nodes)
	 * @throws ResultException Thrown if the text cannot be inserted into the
	 *         current element
	 */
	public void characters(String data) throws IllegalNodeException,
	  ResultException;
	
	/**
	 * Output a processing instruction.
	 *
	 * @throws IllegalNameException Thrown if the PITarget is an invalid name
	 * @throws IllegalNodeException Thrown if the Result object model does not
	 * 		allow PIs to be written
	 * @throws ResultException Thrown if the PI cannot be created
	 */
	public void processingInstruction(String target, String data)
	  throws IllegalNameException, IllegalNodeException, ResultException;
	
	/**
	 * Output comment to the object model at the current location. Note that
	 * if an object model does not support creation of Comment nodes in the
	 * interest of maintaining valid output, it should simply throw a
	 * IllegalNodeException to indicate this.
	 *
	 * @param data The text of the comment
	 * @throws IllegalNodeException Thrown if the comment cannot be added to
	 * 		the document at the current location
	 * @throws ResultException Thrown if the comment cannot be added to the
	 * 		object model for unspecified reasons
	 */
	public void comment(String data)
	  throws IllegalNodeException, ResultException;
	
	/**
	 * A namespace has been declared in the result tree to be associated with
	 * the current node. It is likely that such calls will be treated as
	 * other attribute calls are.
	 *
	 * @param prefix The namespace prefix
	 * @param namespaceName The namespace name; it might include URI
	 * @throws IllegalNodeException Thrown if a namespace declaration
	 * 		cannot be made (e.g., the document is built)
	 * @throws ResultException Thrown if a namespace cannot be declared for
	 * 		any unspecified reason, or if the object model does not support
	 * 		such declarations
	 */
	public void namespace(String prefix, NamespaceName namespaceName)
	  throws IllegalNodeException, ResultException;
}
