/*
 * Holds the shared bodies that the XDS element and document classes call to implement their
 * interfaces. Each read method first checks that the document is in context 0, and each write
 * method that it is in context 1; some write methods also check the DTD version. While a document
 * is parsed, the child-parsing methods wrap DOM children in typed element objects and add them to
 * lazily created slot lists. The lookup methods then build tag and event-id maps from those lists
 * on their first call. Parameter extraction hands matching elements to each Parameter and chains
 * every failure into one thrown exception.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.xml.util.Base64Codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared bodies of the XDS element and document classes.
 * <br>
 * The classes implement their interfaces by calling the static method named
 * <code>Interface_method</code> with themselves as first argument. Collections passed as
 * one-slot arrays start as the shared empty list or map; the slot is swapped for a real
 * collection on the first add (identity test).
 */
final class Lib {

	/**
	 * Attribute names read from or written to the DOM elements. The last three entries are
	 * literals compared with equals against attribute values, so case matters.
	 */
	private static final String ATTR_EVENT_ID = "event-id";
	private static final String ATTR_SRC_DN = "src-dn";
	private static final String ATTR_QUALIFIED_SRC_DN = "qualified-src-dn";
	private static final String ATTR_SRC_ENTRY_ID = "src-entry-id";
	private static final String ATTR_CLASS_NAME = "class-name";
	private static final String ATTR_ATTR_NAME = "attr-name";
	private static final String ATTR_DISPLAY_NAME = "display-name";
	private static final String ATTR_IS_SENSITIVE = "is-sensitive";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_ENCODING = "encoding";
	private static final String ATTR_INSTANCE_ID = "instance-id";
	private static final String TYPE_PASSWORD_REF = "password-ref";
	private static final String ENCODING_BASE64 = "base64";
	private static final String CHARSET_UTF8 = "UTF-8";

	private Lib() {}

	//
	// Checks
	//

	/**
	 * Throws when a method is called in the wrong context (READ 0, WRITE 1).
	 */
	static void CheckContext(int actual, int required) {
		// The match must be exact: a method that needs context 1 throws on a document in context
		// 0, and the reverse. The message names the required context.
		if (actual != required) {
			throw new XDSMethodInvocationContextException(Errors.WrongContext(Context.ToString(required)));
		}
	}

	static void CheckParam(Object param, String name) {
		if (param == null) {
			throw new IllegalArgumentException(Errors.NoParamValue(name));
		}
	}

	/**
	 * Throws when the document's DTD version is below the one a method needs.
	 */
	static void CheckVersion(DTDVersion have, DTDVersion need) {
		// A negative compareTo means the document is older. A version equal to or newer than the
		// required one passes, so a V2_0 document may call a method that needs V1_1.
		if (have.compareTo(need) < 0) {
			throw new UnsupportedOperationException(Errors.WrongDTDVersion(need.toString()));
		}
	}

	//
	// Values
	//

	static boolean IsValue(String value) {
		// Null and the empty string both count as having no value.
		return (value != null) && (value.length() > 0);
	}

	static boolean NoValue(String value) {
		return !IsValue(value);
	}

	static String ToNull(String value) {
		// Turns "" into null, so callers only need to test for null.
		return IsValue(value) ? value : null;
	}

	/**
	 * Reduces a comparison result to exactly -1, 0 or 1.
	 */
	static int NormalizeCompare(int result) {
		// For example, a raw result of -7 becomes -1 and a result of 42 becomes 1.
		return (result < 0) ? -1 : ((result > 0) ? 1 : 0);
	}

	static int NormalizeCompare(double result) {
		// NaN is neither below nor above zero, so it gives 0.
		return (result < 0) ? -1 : ((result > 0) ? 1 : 0);
	}

	/**
	 * A non-null read-only view of a child list.
	 */
	static List GetElements(Object owner, List elements) {
		if (elements == null) {
			// A list that was never filled gives the shared empty list, so callers never receive
			// null.
			return Collections.EMPTY_LIST;
		}
		// The view refuses additions, but later changes to the underlying slot list still show
		// through it.
		return Collections.unmodifiableList(elements);
	}

	static List GetElements(Object owner, List[] elements) {
		return GetElements(owner, (elements == null) ? null : elements[0]);
	}

	/**
	 * Lazily swaps the shared empty list in the slot for a real list.
	 */
	private static List Slot(List[] slot, int capacity) {
		// The test is by identity, not isEmpty(). A real list that happens to be empty stays in
		// place, and only the shared empty list is swapped, using the caller's noOfElements as the
		// initial capacity.
		if (slot[0] == Collections.EMPTY_LIST) {
			slot[0] = new ArrayList(capacity);
		}
		return slot[0];
	}

	static String GetAttributeValue(ElementImpl e, String attrName) {
		// Attribute getters work only in context 0.
		CheckContext(e.document.context, 0);
		return e.attributeValueGet(attrName);
	}

	static String GetValue(ElementImpl e, String value) {
		CheckContext(e.document.context, 0);
		return value;
	}

	static boolean GetValue(ElementImpl e, _Boolean value) {
		CheckContext(e.document.context, 0);
		return value.toPrimitive();
	}

	//
	// TextParent
	//

	static String GetText(ElementImpl e, TextParent child) {
		// A null child means the element is absent, so the result is null rather than an
		// exception.
		return (child == null) ? null : child.extractText();
	}

	static String TextParent_extractText(ElementImpl e, TextParent child) {
		return GetText(e, child);
	}

	static String TextParent_text(ElementImpl e, String parsed) {
		CheckContext(e.document.context, 0);
		// Parsed text that is empty comes back as null.
		return ToNull(parsed);
	}

	static void TextParent_appendText(ElementImpl e, String text) {
		CheckContext(e.document.context, 1);
		// Null appends nothing, while an empty string still appends an empty text node.
		if (text != null) {
			e.element.appendChild(e.document.domDocument().createTextNode(text));
		}
	}

	//
	// CommandElement
	//

	static String CommandElement_getEventID(ElementImpl e) {
		return GetAttributeValue(e, ATTR_EVENT_ID);
	}

	static void CommandElement_setEventID(ElementImpl e, String someID) {
		e.attributeValueSet(ATTR_EVENT_ID, someID);
	}

	/**
	 * src-dn, or when it is missing, src-entry-id.
	 */
	static String CommandElement_getSrcDN(ElementImpl e) {
		String dn = GetAttributeValue(e, ATTR_SRC_DN);
		// The fallback skips a second context check because GetAttributeValue has already made
		// one.
		return (dn == null) ? e.attributeValueGet(ATTR_SRC_ENTRY_ID) : dn;
	}

	static String CommandElement_getQualifiedSrcDN(ElementImpl e) {
		return GetAttributeValue(e, ATTR_QUALIFIED_SRC_DN);
	}

	static String CommandElement_getSrcEntryID(ElementImpl e) {
		return GetAttributeValue(e, ATTR_SRC_ENTRY_ID);
	}

	static String CommandElement_getClassName(ElementImpl e) {
		return GetAttributeValue(e, ATTR_CLASS_NAME);
	}

	//
	// AssociationElementParent
	//

	static XDSAssociationElement AssociationElementParent_appendAssociationElement(ElementImpl e, String text) {
		CheckContext(e.document.context, 1);
		// The association is built with this element's document and DOM element as its parent, and
		// the text becomes its content.
		XDSAssociationElement association = new XDSAssociationElement(e.document, e.element);
		association.appendText(text);
		return association;
	}

	static XDSAssociationElement AssociationElementParent_associationElement(ElementImpl e, XDSAssociationElement association) {
		CheckContext(e.document.context, 0);
		return association;
	}

	/**
	 * At most one association; a required one must be there; at strict level it must be the
	 * first child.
	 */
	static void AssociationElementParent_validate(ElementImpl e, XDSAssociationElement association, int count, boolean required) throws XDSParseException {
		// When document validation is off, none of these checks run, so duplicates and missing
		// associations pass.
		if (!e.document.validate) {
			return;
		}
		if (count > 1) {
			throw new XDSParseException(Errors.DuplicateElement("association"));
		}
		if (required && (association == null)) {
			throw new XDSParseException(Errors.NoElement("association"));
		}
		// Positions count from 1. At strict level an association at position 2 throws, naming
		// position 1 as the required place.
		if ((association != null) && e.document.isStrict() && (association.position() > 1)) {
			throw new XDSParseException(Errors.MisplacedElement(e.tagName(), "association", 1));
		}
	}

	//
	// PasswordElementParent
	//

	/**
	 * The password text; with encoding="base64" it is Base64 decoded and read as UTF-8.
	 */
	static String PasswordElementParent_passwordText(ElementImpl e, XDSPasswordElement password) {
		CheckContext(e.document.context, 0);
		// A missing password element gives null, not an empty string.
		if (password == null) {
			return null;
		}
		String text = password.extractText();
		// Any other encoding value, or none, returns the text unchanged. Trimming removes the
		// whitespace and line breaks around the Base64 content before it is decoded.
		if ((text != null) && ENCODING_BASE64.equals(password.attributeValueGet(ATTR_ENCODING))) {
			try {
				text = new String(Base64Codec.decode(text.trim()), CHARSET_UTF8);
			}
			catch (IOException x) {
				// The String constructor that takes a charset name throws
				// UnsupportedEncodingException, which is an IOException. Only the message is
				// carried over into the unchecked exception.
				throw new IllegalArgumentException(x.getMessage());
			}
		}
		return text;
	}

	static XDSPasswordElement PasswordElementParent_passwordElement(ElementImpl e, XDSPasswordElement password) {
		CheckContext(e.document.context, 0);
		return password;
	}

	//
	// ParamElement
	//

	static String ParamElement_getDisplayName(ElementImpl e) {
		return e.attributeValueGet(ATTR_DISPLAY_NAME);
	}

	static boolean ParamElement_isContentSensitive(ElementImpl e) {
		// Only the exact literal "true" counts; "TRUE" or a missing attribute gives false.
		return DTD.TRUE.equals(e.attributeValueGet(ATTR_IS_SENSITIVE));
	}

	static boolean ParamElement_isPasswordRef(ElementImpl e) {
		return TYPE_PASSWORD_REF.equals(e.attributeValueGet(ATTR_TYPE));
	}

	/**
	 * Non-blank text or any child element.
	 */
	static boolean ParamElement_hasContent(ElementImpl e) {
		// Comments and processing instructions are ignored. For example, <p>  </p> gives false and
		// <p><x/></p> gives true.
		NodeList nodes = e.element.getChildNodes();
		for (int n = 0; n < nodes.getLength(); ++n) {
			Node node = nodes.item(n);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
			if ((node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE)) {
				if (node.getNodeValue().trim().length() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	//
	// ParamParent
	//

	static ParamElement ParamParent_paramElement(ElementImpl e, Map[] map, List[] params, String tag) throws XDSParameterException {
		// The array overload reads whatever list is currently in the slot. If no parameters were
		// parsed, that is the shared empty list, and every lookup throws NoParam.
		return ParamParent_paramElement(e, map, params[0], tag);
	}

	/**
	 * Builds the tag map on first use (a repeated tag is an error), then returns the parameter
	 * element; a missing one throws.
	 */
	static ParamElement ParamParent_paramElement(ElementImpl e, Map[] map, List params, String tag) throws XDSParameterException {
		// Identity with XDS.EMPTY_MAP marks the map as not built yet. Once it is built, later
		// changes to the parameter list are not seen.
		if (map[0] == XDS.EMPTY_MAP) {
			Map built = new HashMap();
			for (Iterator i = params.iterator(); i.hasNext();) {
				Object o = i.next();
				if (o instanceof ParamElement) {
					ParamElement p = (ParamElement)o;
					// put returns the previous entry for the tag. A second element with the same
					// tag throws before map[0] is assigned, so every later call rebuilds the map
					// and throws again.
					if (built.put(p.tagName(), p) != null) {
						throw new XDSParameterException(Errors.DuplicateParam(e.tagName(), p.tagName()));
					}
				}
			}
			map[0] = built;
		}

		// HashMap lookup, so tags match case-sensitively.
		ParamElement p = (ParamElement)map[0].get(tag);
		if (p == null) {
			throw new XDSParameterException(Errors.NoParam(tag));
		}
		return p;
	}

	static String ParamParent_paramText(ElementImpl e, Map[] map, List[] params, String tag) throws XDSParameterException {
		return ParamParent_paramElement(e, map, params, tag).extractText();
	}

	static String ParamParent_paramText(ElementImpl e, Map[] map, List params, String tag) throws XDSParameterException {
		return ParamParent_paramElement(e, map, params, tag).extractText();
	}

	static void ExtractParams(ElementImpl e, Map[] map, List[] paramList, Map params) throws XDSParameterException {
		ExtractParams(map[0], paramList[0], params);
	}

	static void ExtractParams(ElementImpl e, Map[] map, List paramList, Map params) throws XDSParameterException {
		ExtractParams(map[0], paramList, params);
	}

	/**
	 * Gives each {@link Parameter} of params (tag name to Parameter) the parameter elements of
	 * the list with its tag name, in document order, and checks its constraints. All failures
	 * are chained with setNext; the first is thrown.
	 */
	static void ExtractParams(Map paramMap, List paramList, Map params) throws XDSParameterException {
		// first and last are the head and tail of the chain of failures, linked through setNext.
		XDSParameterException first = null;
		XDSParameterException last = null;

		for (Iterator p = params.values().iterator(); p.hasNext();) {
			Parameter param = (Parameter)p.next();
			// Usually one element per tag, but all elements with the parameter's tag are kept in
			// document order.
			List elements = new ArrayList(1);
			for (Iterator i = paramList.iterator(); i.hasNext();) {
				Object o = i.next();
				if ((o instanceof ParamElement) && param.tagName().equals(((ParamElement)o).tagName())) {
					elements.add(o);
				}
			}

			// extract returns its failure instead of throwing it, so every parameter is tried in a
			// single pass.
			XDSParameterException x = param.extract(elements);
			if (x != null) {
				if (first == null) {
					first = x;
				}
				else {
					// Appending at the tail keeps the order of parameters. For example, if A fails
					// with the chain a1→a2 and B fails with b1, the result is a1→a2→b1.
					last.setNext(x);
				}
				last = x;
				// x may already carry its own chain, so last walks to the end before the next
				// failure is appended.
				while (last.getNext() != null) {
					last = last.getNext();
				}
			}
		}

		// Stateful constraints spanning several parameters are judged once all are filled.
		for (Iterator p = params.values().iterator(); p.hasNext();) {
			// This second pass runs only after every parameter has received its elements.
			XDSParameterException x = ((Parameter)p.next()).checkSatisfied();
			if (x != null) {
				if (first == null) {
					first = x;
				}
				else {
					last.setNext(x);
				}
				last = x;
			}
		}

		if (first != null) {
			// Only the head is thrown; callers follow getNext for the other failures. Nothing is
			// thrown when every parameter passed.
			throw first;
		}
	}

	//
	// Options and state elements
	//

	/**
	 * Every child is a parameter; one with an instance-id is also an instance of a structured
	 * parameter.
	 */
	static ElementImpl OptionsElement_parseChildElement(ElementImpl e, Element child, String tag, int position, int noOfElements, List[] params, List[] instances) throws XDSParseException {
		ElementImpl param = StateElement_parseChildElement(e, child, tag, position, noOfElements, params);
		// A present attribute node counts even if its value is empty.
		if (child.getAttributeNode(ATTR_INSTANCE_ID) != null) {
			Slot(instances, noOfElements).add(param);
		}
		return param;
	}

	static ElementImpl StateElement_parseChildElement(ElementImpl e, Element child, String tag, int position, int noOfElements, List[] params) throws XDSParseException {
		// Each child is wrapped as a NonXDSElement whatever its tag.
		ElementImpl param = new NonXDSElement(child, e.document);
		Slot(params, noOfElements).add(param);
		return param;
	}

	//
	// Value elements
	//

	static ElementImpl ValueElementParent_parseChildElement(ElementImpl e, Element child, String tag, int noOfElements, List[] values) throws XDSParseException {
		// Only <value> children are claimed here; any other tag returns null.
		if ("value".equals(tag)) {
			ElementImpl value = new XDSValueElement(child, e.document);
			Slot(values, noOfElements).add(value);
			return value;
		}
		return null;
	}

	static List ValueElementParent_extractValueElements(ElementImpl e, List[] values) {
		CheckContext(e.document.context, 0);
		return GetElements(e, values);
	}

	static XDSValueElement ValueElementParent_appendValueElement(ElementImpl e, ValueType type, String text) {
		CheckContext(e.document.context, 1);
		XDSValueElement value = new XDSValueElement(e.document, e.element, type);
		// With null text the value element is created without any text.
		if (text != null) {
			value.appendText(text);
		}
		return value;
	}

	/**
	 * Every element holding values needs one value at least, except &lt;attr&gt; (value*).
	 */
	static void ValueElementsParent_validate(ElementImpl e) throws XDSParseException {
		// <attr> may be empty, so the check is skipped for it.
		if ("attr".equals(e.tagName())) {
			return;
		}
		// The first value element found among the children ends the check.
		for (Iterator i = e.children().iterator(); i.hasNext();) {
			if (i.next() instanceof XDSValueElement) {
				return;
			}
		}
		throw new XDSParseException(Errors.NoChildElements(e.tagName()));
	}

	//
	// SomeAttrElement
	//

	static String SomeAttrElement_getAttrName(ElementImpl e, String attrName) {
		CheckContext(e.document.context, 0);
		return attrName;
	}

	static void SomeAttrElement_setAttrName(ElementImpl e, String attrName) {
		CheckContext(e.document.context, 1);
		e.attributeValueSet(ATTR_ATTR_NAME, attrName);
	}

	static void SomeAttrElement_validate(ElementImpl e, String attrName) throws XDSParseException {
		if (attrName == null) {
			// The element itself reports the missing attr-name attribute.
			e.throwMissingAttributeException(ATTR_ATTR_NAME);
		}
	}

	//
	// Query result documents
	//

	static ElementImpl QueryResultDocument_parseChildElement(DocumentImpl d, Element child, String tag, int position, int noOfElements, List[] status, List[] instances, XDSStatusElement[] mostSevere, List[] tokens) throws XDSParseException {
		if ("status".equals(tag)) {
			XDSStatusElement s = new XDSStatusElement(child, d);
			Slot(status, noOfElements).add(s);
			// A negative compareTo means more severe, matching the scans below. With a strict
			// test, the earliest of several equally severe elements is the one kept.
			if ((mostSevere[0] == null) || (s.compareTo(mostSevere[0]) < 0)) {
				mostSevere[0] = s;
			}
			return s;
		}
		if ("instance".equals(tag)) {
			ElementImpl instance = new XDSInstanceElement(child, d);
			Slot(instances, noOfElements).add(instance);
			return instance;
		}
		if ("query-token".equals(tag)) {
			ElementImpl token = new XDSQueryTokenElement(child, d);
			Slot(tokens, noOfElements).add(token);
			return token;
		}
		// A command result (a state document) also answers with association changes and state.
		if (d instanceof StateDocument) {
			if ("add-association".equals(tag)) {
				return new XDSAddAssociationElement(child, d);
			}
			if ("remove-association".equals(tag)) {
				return new XDSRemoveAssociationElement(child, d);
			}
			if ("modify-association".equals(tag)) {
				return new XDSModifyAssociationElement(child, d);
			}
			if ("init-params".equals(tag)) {
				// These four elements are returned, but none is added to a slot list here.
				return new XDSInitParamsElement(child, d);
			}
		}
		return null;
	}

	static XDSInstanceElement QueryResultDocument_appendInstanceElement(DocumentImpl d) {
		CheckContext(d.context, 1);
		return new XDSInstanceElement(d, d.ioElement);
	}

	static boolean QueryResultDocument_containsQueryToken(DocumentImpl d, List[] tokens, String token) {
		CheckContext(d.context, 0);
		// When no tokens were parsed, the slot still holds the empty list and the result is false.
		// The match is exact and case-sensitive, and a null token never matches.
		for (Iterator i = tokens[0].iterator(); i.hasNext();) {
			String text = ((XDSQueryTokenElement)i.next()).extractText();
			if ((text != null) && text.equals(token)) {
				return true;
			}
		}
		return false;
	}

	static boolean QueryResultDocument_containsQueryTokenElements(DocumentImpl d, List[] tokens) {
		CheckContext(d.context, 0);
		// The slot holds the shared empty list until the first token is parsed.
		return !tokens[0].isEmpty();
	}

	static List QueryResultDocument_extractQueryTokenElements(DocumentImpl d, List[] tokens) {
		CheckContext(d.context, 0);
		return GetElements(d, tokens);
	}

	/**
	 * The status elements with the given event-id (null: those without one).
	 */
	static List QueryResultDocument_extractStatusElements(DocumentImpl d, Map[] byId, List[] status, String id) {
		CheckContext(d.context, 0);
		// The map is built once, on the first call. HashMap accepts a null key, so status elements
		// without an event-id are grouped under null.
		if (byId[0] == XDS.EMPTY_MAP) {
			Map built = new HashMap();
			for (Iterator i = status[0].iterator(); i.hasNext();) {
				XDSStatusElement s = (XDSStatusElement)i.next();
				List list = (List)built.get(s.getEventID());
				if (list == null) {
					list = new ArrayList(1);
					built.put(s.getEventID(), list);
				}
				list.add(s);
			}
			byId[0] = built;
		}
		// For an id that has no group, get returns null and GetElements turns it into an empty
		// list.
		return GetElements(d, (List)byId[0].get(id));
	}

	/**
	 * With a null id the most severe of all, else the most severe with that event-id.
	 */
	static XDSStatusElement ResultDocument_mostSevereStatusElement(DocumentImpl d, String id, Map[] byId, List[] status, XDSStatusElement[] mostSevere) {
		CheckContext(d.context, 0);
		if (id == null) {
			// A null id uses the element tracked during parsing instead of a new scan.
			return mostSevere[0];
		}
		XDSStatusElement most = null;
		for (Iterator i = QueryResultDocument_extractStatusElements(d, byId, status, id).iterator(); i.hasNext();) {
			XDSStatusElement s = (XDSStatusElement)i.next();
			// The strict less-than keeps the first element in document order among equally severe
			// ones.
			if ((most == null) || (s.compareTo(most) < 0)) {
				most = s;
			}
		}
		return most;
	}

	static StatusLevel ResultDocument_mostSevereStatusLevel(DocumentImpl d, String id, Map[] byId, List[] status, XDSStatusElement[] mostSevere) {
		XDSStatusElement most = ResultDocument_mostSevereStatusElement(d, id, byId, status, mostSevere);
		// Null when no status element matched.
		return (most == null) ? null : most.getLevel();
	}

	static XDSQueryTokenElement QueryTokenParent_appendQueryTokenElement(DocumentImpl d, Element parent, String token) {
		CheckContext(d.context, 1);
		// Query tokens need DTD 2.0 or later.
		CheckVersion(d.version, DTDVersion.V2_0);
		XDSQueryTokenElement element = new XDSQueryTokenElement(d, parent);
		element.appendText(token);
		return element;
	}

	//
	// Documents
	//

	static DTDVersion ReadableDocument_dtdVersion(DocumentImpl d) {
		CheckContext(d.context, 0);
		return d.version;
	}

	static XDSSourceElement ReadableDocument_sourceElement(DocumentImpl d) {
		CheckContext(d.context, 0);
		return d.source;
	}

	static XDSInitParamsElement StateDocument_appendInitParamsElement(DocumentImpl d, XDSInitParamsElement[] slot) {
		CheckContext(d.context, 1);
		// The slot keeps at most one init-params element, so repeated calls return the same one.
		if (slot[0] == null) {
			slot[0] = new XDSInitParamsElement(d, d.ioElement);
		}
		return slot[0];
	}

	static XDSStatusElement StatusDocument_appendStatusElement(DocumentImpl d) {
		CheckContext(d.context, 1);
		return new XDSStatusElement(d, d.ioElement);
	}

	static XDSStatusElement StatusDocument_appendHeartbeat(DocumentImpl d) {
		CheckContext(d.context, 1);
		// Heartbeats need DTD 1.1 or later. The type is always HEARTBEAT and the level SUCCESS.
		CheckVersion(d.version, DTDVersion.V1_1);
		XDSStatusElement status = new XDSStatusElement(d, d.ioElement);
		status.setType(StatusType.HEARTBEAT);
		status.setLevel(StatusLevel.SUCCESS);
		return status;
	}

	/**
	 * The existing source element, else a new &lt;source&gt; under &lt;nds&gt;, before the
	 * input or output element.
	 */
	static XDSSourceElement WriteableDocument_appendSourceElement(DocumentImpl d, XDSSourceElement existing) {
		CheckContext(d.context, 1);
		if (existing != null) {
			// An existing source element is returned as it is, not repositioned.
			return existing;
		}
		XDSSourceElement source = new XDSSourceElement(d, d.rootElement);
		// If the new element is already a child of the root, DOM insertBefore moves it. Either way
		// it ends up in front of the input or output element.
		d.rootElement.insertBefore(source.domElement(), d.ioElement);
		return source;
	}

	static XDSModifyAssociationElement WriteableDocument_appendModifyAssociationElement(DocumentImpl d) {
		CheckContext(d.context, 1);
		return new XDSModifyAssociationElement(d, d.ioElement);
	}

	/**
	 * Removes every child of the input or output element.
	 */
	static void WriteableDocument_setEmpty(DocumentImpl d) {
		CheckContext(d.context, 1);
		Node child;
		// Taking the first child each time avoids indexing a live NodeList, which shrinks as
		// children are removed.
		while ((child = d.ioElement.getFirstChild()) != null) {
			d.ioElement.removeChild(child);
		}
	}

	static XmlDocument WriteableDocument_toXML(DocumentImpl d) {
		// Conversion to XML is allowed only in context 1.
		CheckContext(d.context, 1);
		return new XmlDocument(d.domDocument());
	}
}
