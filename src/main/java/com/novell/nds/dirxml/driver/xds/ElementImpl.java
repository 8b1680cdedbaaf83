/*
 * Wraps one DOM element together with the DocumentImpl that owns it, either around an existing
 * element or by creating a new child under a given parent. parseChildNodes walks the element's
 * children and asks the subclass hook parseChildElement for a typed wrapper: a result of
 * XDS.IGNORE skips the element, null treats it as unrecognized, and non-blank text goes to
 * passText. Unrecognized elements become NonXDSElement children unless the document is strict and
 * the element does not allow any content. Attribute writers require the owning document's context
 * to be 1, and some also check the document's DTD version.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.NamespaceName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XDS basic element.
 *
 */

public class ElementImpl implements XDSElement {

	/**
	 * Position stays -1 until parsing assigns the element's 1-based place among its parent's
	 * elements.
	 */
	private static final int DEFAULT_POSITION = -1;
	private static final boolean DEFAULT_ANY_CONTENT = false;

	DocumentImpl document;
	Element element;
	private List children;
	private int position;
	protected boolean anyContent;

	ElementImpl() {}

	protected ElementImpl(Element myElement, DocumentImpl myDocument) {
		Lib.CheckParam(myDocument, "myDocument");
		Lib.CheckParam(myElement, "myElement");

		document = myDocument;
		element = myElement;
		// Shared empty list until the first child is added; see children(int).
		children = Collections.EMPTY_LIST;
		position = DEFAULT_POSITION;
		anyContent = DEFAULT_ANY_CONTENT;
	}

	protected ElementImpl(DocumentImpl myDocument, Element myParentElement, String myTagName) {
		Lib.CheckParam(myDocument, "myDocument");
		Lib.CheckParam(myParentElement, "myParentElement");
		Lib.CheckParam(myTagName, "myTagname");

		document = myDocument;
		children = Collections.EMPTY_LIST;
		position = DEFAULT_POSITION;
		anyContent = DEFAULT_ANY_CONTENT;

		// Creates the element in the owning document's DOM and appends it at once, so it is the
		// parent's last child.
		element = document.domDocument().createElement(myTagName);
		myParentElement.appendChild(element);
	}

	public String tagName() {
		return element.getTagName();
	}

	public Element domElement() {
		return element;
	}

	public Document domDocument() {
		return document.domDocument();
	}

	protected ElementImpl parseChildElement(Element childElement, String tagName, int position, int noOfElements) throws XDSParseException {
		return null;
	}

	protected void passText(String someText) throws XDSParseException {
		// Base elements allow no text: strict mode throws and other levels drop the text silently.
		if (document.isStrict()) {
			throw new XDSParseException(Errors.IllegalText(tagName()));
		}
	}

	void setPosition(int number) {
		position = number;
	}

	public int position() {
		return position;
	}

	List children() {
		return children;
	}

	List children(int noOfElements) {
		// Identity check against the shared empty list, which must not be added to, so it is
		// replaced by an ArrayList sized by the hint.
		if (children == Collections.EMPTY_LIST) {
			children = new ArrayList(noOfElements);
		}

		return children;
	}

	protected void handleUnrecognizedElement(Element domElement, String tagName, int position, int noOfElements) throws XDSParseException {
		// anyContent lets a subclass accept foreign children even when the document is strict.
		if (!anyContent && document.isStrict()) {
			throw new XDSParseException(Errors.IllegalElement(tagName(), tagName));
		}
		else {
			ElementImpl element = new NonXDSElement(domElement, document);
			element.setPosition(position);
			children(noOfElements).add(element);
		}
	}

	protected void parseChildNodes() throws XDSParseException {
		NodeList childNodes = element.getChildNodes();
		int noOfChildren = childNodes.getLength();
		int elementNo = 1;
		int noOfNodesProcessed = 0;

		for (int n = 0; n < noOfChildren; ++n) {
			short nodeType = childNodes.item(n).getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				Element elementNode = (Element)childNodes.item(n);
				String tagName = elementNode.getTagName();
				// Nodes remaining including this one, used only as a capacity hint; e.g. with 5
				// child nodes, the element at index 2 gives 3.
				int noOfElements = noOfChildren - noOfNodesProcessed;
				ElementImpl child = parseChildElement(elementNode, tagName, elementNo, noOfElements);

				// ignored elements are skipped and take no position
				if (child != XDS.IGNORE) {
					if (child == null) {
						handleUnrecognizedElement(elementNode, tagName, elementNo, noOfElements);
					}
					else {
						child.setPosition(elementNo);
						children(noOfElements).add(child);
					}

					++elementNo;
				}
			}
			else if (nodeType == Node.TEXT_NODE) {
				Text textNode = (Text)childNodes.item(n);
				String text = textNode.getData();
				// Only text that Lib.IsValue accepts is passed on, so blank text between elements
				// does not trip passText's strict check.
				if (Lib.IsValue(text)) {
					passText(text);
				}
			}

			// Counted for every node type, so the capacity hint shrinks by one per node, not per
			// element.
			++noOfNodesProcessed;
		}
	}

	public DocumentImpl documentImpl() {
		return document;
	}

	public String attributeValueGet(String attrName) {
		if (attrName == null) {
			return null;
		}

		// A missing or empty attribute is turned into null through Lib.ToNull.
		return Lib.ToNull(element.getAttribute(attrName));
	}

/**
 *
 * XDS framework internal use only.
 *
 * @exclude
 */

	protected void setAttributeValue(String name, Object value, DTDVersion requiredVersion) {
		// Writing needs context 1 and a document DTD version that meets requiredVersion; a null
		// name or value is skipped without error.
		Lib.CheckContext(document.context, 1);
		Lib.CheckParam(requiredVersion, "requiredVersion");
		Lib.CheckVersion(document.version, requiredVersion);

		if ((name != null) && (value != null)) {
			element.setAttribute(name, value.toString());
		}
	}

/**
 *
 * XDS framework internal use only.
 *
 * @exclude
 */

	protected void setAttributeValue(String name, String value, DTDVersion requiredVersion) {
		Lib.CheckContext(document.context, 1);
		Lib.CheckParam(requiredVersion, "requiredVersion");
		Lib.CheckVersion(document.version, requiredVersion);

		// Values that Lib.NoValue rejects are skipped, so no empty attribute gets written.
		if ((name != null) && !Lib.NoValue(value)) {
			element.setAttribute(name, value);
		}
	}

	public void attributeValueSet(String name, String value) {
		Lib.CheckContext(document.context, 1);

		if ((name != null) && !Lib.NoValue(value)) {
			element.setAttribute(name, value);
		}
	}

/**
 *
 * XDS framework internal use only.
 *
 * @exclude
 */

	protected void setAttributeValue(String name, Object value) {
		Lib.CheckContext(document.context, 1);

		if ((name != null) && (value != null)) {
			element.setAttribute(name, value.toString());
		}
	}

	public String localName() {
		return DOMUtil.getLocalName(element);
	}

	public String namespaceName()  {
		return DOMUtil.getNamespaceName(element).getString();
	}

	public String attributeValueGet(String someNamespaceName, String someAttrName) {
		if (someAttrName == null) {
			return null;
		}

		// Without a namespace this falls back to a plain name lookup.
		if (someNamespaceName == null) {
			return attributeValueGet(someAttrName);
		}
		else {
			NamedNodeMap attributes = element.getAttributes();
			int noOfAttributes = attributes.getLength();
			for (int i = 0; i < noOfAttributes; ++i) {
				Attr attribute = (Attr)attributes.item(i);
				String localName = DOMUtil.getLocalName(attribute);
				if (localName.equals(someAttrName)) {
					NamespaceName namespaceName = DOMUtil.getNamespaceName(attribute);
					// Attributes with no or an empty namespace never match a namespaced request.
					if (namespaceName == null) {
						continue;
					}
					else if (namespaceName.isEmpty()) {
						continue;
					}
					else {
						String namespace = namespaceName.getString();
						if (someNamespaceName.equals(namespace)) {
							// Returns the first attribute whose local name and namespace both
							// match, with an empty value turned into null.
							return Lib.ToNull(attribute.getNodeValue());
						}
					}
				}
			}

			return null;
		}
	}

	protected void throwMissingAttributeException(String attrName) throws XDSParseException {
		// Always throws; an absent attribute and a present attribute with no usable value give
		// different errors.
		Attr attr = element.getAttributeNode(attrName);
		if (attr == null) {
			throw new XDSParseException(Errors.NoAttribute(attrName));
		}
		else {
			throw new XDSParseException(Errors.NoAttributeValue(attrName));
		}
	}

/**
 *
 * Returns the element's direct child elements.
 * <br>
 * Returns the element's direct child elements in document order.
 *
 * @return A list containing all of the element's direct child nodes.
 *
 * @see 	XDSElement
 */

	public List childElements() {
		return Lib.GetElements(this, children);
	}

	protected void doNotCall(int expected) {
		// Always throws, naming the context the call needed.
		throw new XDSMethodInvocationContextException(Errors.WrongContext(Context.ToString(expected)));
	}
}
