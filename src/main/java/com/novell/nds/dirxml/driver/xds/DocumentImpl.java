/*
 * Wraps a DOM document whose "nds" root element holds one direction element (the I/O element) and
 * parses that element's children into XDS element wrappers. Constructors either parse existing
 * XML, wrap a DOM document or XmlDocument and locate "nds", the direction element and the optional
 * "source" element, or build a fresh root and I/O element. The validation level decides whether
 * structural problems throw: anything but NONE turns on checks for missing or duplicate elements,
 * and only STRICT rejects unknown children or stray nodes. The context value is what ElementImpl's
 * attribute setters check against 1 before writing.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DocumentFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XDS document.
 * <br>
 * XDS document delegate.  While there is no available
 * proxy, all interactions with an XDS document occur through
 * this delegate class.
 *
 */

public class DocumentImpl implements XDSDocument {

	/**
	 * Freshly built documents default to strict checks; parsed documents use the read default
	 * unless a constructor is given a level.
	 */
	protected static final ValidationLevel DEFAULT_WRITE_VALIDATION_LEVEL = ValidationLevel.STRICT;
	protected static final ValidationLevel DEFAULT_READ_VALIDATION_LEVEL = ValidationLevel.PERMISSIVE;

/**
 *
 * The XDS <source> element.
 * <br>
 * May be null.
*/

	protected XDSSourceElement source;

	/**
	 * Remaining fields are package-visible so element wrappers can read context and version
	 * directly.
	 */
	Document document;
	Element ioElement;
	Element rootElement;
	int context;
	String tagName;
	ValidationLevel level;
	DTDVersion version;
	private String versionString;
	/**
	 * Cached from level by setValidate; change it only through setLevel so the two stay in step.
	 */
	boolean validate;
    protected boolean commandContainer;
	/**
	 * Starts as the shared Collections.EMPTY_LIST and is replaced by a real list on the first add;
	 * see children(int).
	 */
	private List children;

	/**
	 * Builds no I/O element, so ioElement stays null here and tagName is never set.
	 */
	DocumentImpl(String someXML) {
		init();
		setLevel(DEFAULT_READ_VALIDATION_LEVEL);

		document = new XmlDocument(someXML).getDocument();
		// With validation off, a null parse result leaves rootElement null and returns quietly
		// instead of throwing.
		if (document == null) {
			if (validate) {
				throw new IllegalArgumentException("Document is either empty or malformed.");
			}

			return;
		}

		rootElement = document.getDocumentElement();
		// Context 0 makes ElementImpl's attribute setters fail, since they check for context 1.
		context = 0;
	}

	DocumentImpl() {
		init();
		setLevel(DEFAULT_WRITE_VALIDATION_LEVEL);
		document = DocumentFactory.newDocument();
		// Context 1 lets ElementImpl's attribute setters write, but no root or I/O element is
		// created here.
		context = 1;
	}

/**
 *
 * Constructor for response documents.
 *
 */

	protected DocumentImpl(Document domDocument, String directionTag, int someContext, ValidationLevel someLevel) throws XDSParseException {
		Lib.CheckParam(someLevel, "someLevel");
		init();
		setLevel(someLevel);

		document = domDocument;
		tagName = directionTag;
		context = someContext;

		// Both lookups search the whole document, so "nds" and the direction tag may sit anywhere,
		// not just at the top.
		rootElement = parseElement("nds");
		ioElement = parseElement(tagName);
		parseVersion();
	}

/**
 *
 * Constructor for request documents.
 *
 */

	protected DocumentImpl(XmlDocument xdsXML, String directionTag, int someContext, ValidationLevel someLevel) throws XDSParseException {
		Lib.CheckParam(xdsXML, "xdsXML");
		Lib.CheckParam(someLevel, "someLevel");
		init();
		setLevel(someLevel);

		document = xdsXML.getDocument();
		// When validation is off, a null document returns early, leaving root, I/O element, source
		// and version all unset.
		if (document == null) {
			if (validate) {
				throw new RuntimeException("Document is either empty or malformed.");
			}

			return;
		}

		tagName = directionTag;
		context = someContext;


		rootElement = parseElement("nds");
		ioElement = parseElement(tagName);
		// Optional, so no error when absent and the first match in document order wins if several
		// exist.
		Element sourceElement = parseOptionalElement("source");
		source = (sourceElement == null) ? null : new XDSSourceElement(sourceElement, this);

		parseVersion();
	}


	DocumentImpl(String directionTag, int someContext, NDSVersion ndsVersion, DTDVersion dtdVersion) {
		Lib.CheckParam(dtdVersion, "dtdVersion");
		init();
		setLevel(DEFAULT_WRITE_VALIDATION_LEVEL);
		document = DocumentFactory.newDocument();
		context = someContext;
		tagName = directionTag;
		// Must be assigned before LT is called on the next lines, since LT compares against this
		// field.
		version = dtdVersion;

		rootElement = document.createElement("nds");
		// The ndsversion attribute is only written for DTD versions below 2.0; dtdversion is
		// always written.
		if (LT(DTDVersion.V2_0)) {
			rootElement.setAttribute("ndsversion", ndsVersion.toString());
		}
		rootElement.setAttribute("dtdversion", dtdVersion.toString());
		document.appendChild(rootElement);

		ioElement = document.createElement(directionTag);
		rootElement.appendChild(ioElement);
	}

	private void init() {
		children = Collections.EMPTY_LIST;
		commandContainer = false;
	}

	private void setValidate() {
		validate = (level != ValidationLevel.NONE);
	}

	private void parseVersion() {
		// When the attribute yields null, the version becomes UNKNOWN; otherwise it is looked up
		// by its string.
		versionString = Lib.ToNull(rootElement.getAttribute("dtdversion"));
		if (versionString == null) {
			version = DTDVersion.UNKNOWN;
		}
		else {
			version = DTDVersion.Lookup(versionString);
		}
	}

	protected boolean LT(DTDVersion someVersion) {
		// True only when compareTo returns exactly -1, so a comparator returning another negative
		// value would not count.
		return (version.compareTo(someVersion) == -1);
	}

	protected boolean GTE(DTDVersion someVersion) {
		return (version.compareTo(someVersion) != -1);
	}

	private Element parseOptionalElement(String tag) {
		// Takes the first matching element anywhere in the document, or null when there is none.
		NodeList nodes = document.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		else {
			return (Element)nodes.item(0);
		}
	}

	private Element parseElement(String tag) throws XDSParseException {
			NodeList nodes = document.getElementsByTagName(tag);

			int noOfNodes = nodes.getLength();
			// Without validation a missing element yields null from item(0), and with duplicates
			// the first is used.
			if ((noOfNodes == 0) && validate) {
				throw new XDSParseException(Errors.NoElement(tag));
			}

			if ((noOfNodes > 1) && validate) {
				throw new XDSParseException(Errors.DuplicateElement(tag));
			}

			return (Element)nodes.item(0);
	}

	int getContext() {
		return context;
	}

	ValidationLevel getLevel() {
		return level;
	}

	public Document domDocument() {
		return document;
	}

/**
 *
 * Returns whether or not the instance IO element is empty.
 * <br>
 * An instance IO element is considered to be empty when it
 * has no child elements and contains no text.
 *
 * @see 	Context
 */

	public boolean isEmpty() {
		// Any element or text child counts as content, even whitespace-only text; comments and
		// processing instructions do not.
		NodeList children = ioElement.getChildNodes();
		for (int c = 0; c < children.getLength(); ++c) {
			Node child = children.item(c);
			if ((child.getNodeType() == Node.ELEMENT_NODE) || (child.getNodeType() == Node.TEXT_NODE)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Hook for subclasses; returning null sends the element to handleUnrecognizedElement.
	 */
	protected ElementImpl parseChildElement(Element element, String tagName, int position, int noOfElements) throws XDSParseException {
		return null;
	}

	protected void handleUnrecognizedElement(Element someElement, String someTagName, int position, int noOfElements) throws XDSParseException {
		// Strict mode rejects the unknown element; lower levels keep it as a NonXDSElement at its
		// position.
		if (isStrict()) {
			throw new XDSParseException(Errors.IllegalElement(ioElement.getTagName(), someTagName));
		}
		else {
			ElementImpl unrecognized;
			if (commandContainer) {
				unrecognized = new NonXDSElement(someElement, this);
			}
			else {
				unrecognized = new NonXDSElement(someElement, this);
			}

			unrecognized.setPosition(position);
			children(noOfElements).add(unrecognized);
		}
	}

	protected void parseChildNodes() throws XDSParseException {
		int elementNo = 1;
		// Walks the I/O element's direct children, numbering element children from 1 in document
		// order.
		NodeList nodes = ioElement.getChildNodes();
		int noOfNodes = nodes.getLength();

		for (int n = 0; n < noOfNodes; ++n) {
			short nodeType = nodes.item(n).getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				Element domElement = (Element)nodes.item(n);
				String tagName = domElement.getTagName();
				// Count of nodes left including this one, used only as the initial capacity when
				// the child list is first created.
				int noOfElements = noOfNodes - n;
				ElementImpl child = parseChildElement(domElement, tagName, elementNo, noOfElements);

				if (child == null) {
					handleUnrecognizedElement(domElement, tagName, elementNo, noOfElements);
				}
				else {
					child.setPosition(elementNo);
					children(noOfElements).add(child);
				}

				++elementNo;
			}
			else {
				// Under strict validation any non-element node, including whitespace text, aborts
				// parsing.
				if (isStrict()) {
					throw new XDSParseException(Errors.IllegalNode(ioElement.getTagName(), DOMUtil.describeNode(nodes.item(n))));
				}
			}
		}
	}

	public Element domNDSElement() {
		return rootElement;
	}

	public Element domIOElement() {
		return ioElement;
	}

	void setContext(int someContext) {
		context = someContext;
	}

	void setLevel(ValidationLevel someLevel) {
		level = someLevel;
		// Recomputes the cached validate flag, so a later level change also changes which parse
		// errors throw.
		setValidate();
	}

	void setRootElement(Element someElement) {
		rootElement = someElement;
	}

	boolean isStrict() {
		return (level == ValidationLevel.STRICT);
	}

	protected List children(int noOfElements) {
		// Identity check against the shared empty list; that list must never be added to, so it is
		// swapped for an ArrayList first.
		if (children == Collections.EMPTY_LIST) {
			children = new ArrayList(noOfElements);
		}

		return children;
	}

	protected List childElements() {
		return Lib.GetElements(this, children);
	}
}
