package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.DirXML;
import com.novell.nds.dirxml.engine.Entry;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.xml.dom.CommentImpl;
import com.novell.xml.dom.DocumentFragmentImpl;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.dom.TextImpl;

import java.util.ArrayList;

import novell.jclient.JCContext;
import novell.jclient.JClient;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * RuleUtil.java: 
 * The methods in this class are mostly "helper" type methods, although
 * some important methods like getSrcInstance() exist here.
 */
public class RuleUtil implements RuleConstants 
{
    static final int GETVALUES_POSITIVE = 1;	
    static final int GETVALUES_NEGATIVE = 2;	
    static final int GETVALUES_FIRSTONLY = 4;
    static final int FOC_ALLOW_ADD = 1;
    static final int FOC_DIRECT_DEST = 2;
    static final int FOC_DIRECT_SRC = 4;
    static final int FOC_PASSWORD = 8;
    static final int FOC_FORCE_CURRENT = 16;
    static final int FOC_FORCE_BEFORE = 32;
    static final int FOC_FORCE_AFTER = 64;

    ////////////////////////////////////////////////////////////////
    /*
     * @param elem
     * @param attrName
     * @param defVal
     * @return boolean
     * @exception VRDException
     */
    public static boolean 
    getAttrBoolean(Element elem, String attrName, boolean defVal) 
	throws VRDException 
    {
	String tmp = elem.getAttributeNS(null, attrName);
	// Only the exact lowercase "true" and "false" are accepted. Any other non-empty text raises
	// 9128.
	if (tmp.length() == 0) 
	    return defVal;
	if (tmp.equals("true")) 
	    return true;
	if (tmp.equals("false")) 
	    return false;
	throw new VRDException(9128,
			       RuleUtil.getNodeLocation(elem),
			       tmp,
			       attrName,
			       elem.getNodeName());
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param elem
     * @param attrName
     * @param defVal
     * @return String
     * @exception VRDException
     */
    public static String 
    getAttrString(Element elem, String attrName, String defVal) 
	throws VRDException 
    {
	String tmp = elem.getAttributeNS(null, attrName);
	if (tmp.length() == 0) 
	{
	    // A null default makes the attribute required, while an empty string is returned as the
	    // value.
	    if (defVal == null)
		throw new VRDException(9122, 
				       RuleUtil.getNodeLocation(elem),
				       attrName,
				       elem.getNodeName());
	    tmp = defVal;
	}
	return tmp;
    }
	
    ////////////////////////////////////////////////////////////////
    /*
     * @param elem
     * @param attrName
     * @param defVal
     * @return int
     * @exception VRDException
     */
    public static int
    getAttrInt(Element elem, String attrName, int defVal) 
	throws VRDException 
    {
	return getAttrInt(elem, attrName, defVal, false, 
			  Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param elem
     * @param attrName
     * @param defVal
     * @param required
     * @param minVal
     * @param maxVal
     * @return int
     * @exception VRDException
     */
    public static int 
    getAttrInt(Element elem, String attrName, int defVal, boolean required, 
	       int minVal, int maxVal) 
	throws VRDException 
    {
	String tmp = null;
	try {
	    tmp = elem.getAttributeNS(null, attrName);
	    if (tmp.length() == 0) 
	    {
		// When required is true a missing attribute raises 9122, and defVal is never used.
		if (required)
		    throw new VRDException(9122, 
					   RuleUtil.getNodeLocation(elem),
					   attrName,
					   elem.getNodeName());
		return defVal;
	    }
	    // parseInt failures and values outside minVal to maxVal both turn into error 9128, which
	    // reports the raw text.
	    int val = Integer.parseInt(tmp);
	    if (val < minVal || val > maxVal) 
		throw new NumberFormatException();
	    return val;
	}
	catch (NumberFormatException e) {
	    throw new VRDException(9128,
				   RuleUtil.getNodeLocation(elem),
				   tmp, attrName, elem.getNodeName());
	}
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param elem
     * @param attrName
     * @param defVal
     * @param vals
     * @return int
     * @exception VRDException
     */
    public static int 
    getAttrIndex(Element elem, String attrName, int defVal, String [] vals) 
	throws VRDException 
    {
	String tmp;
		
	tmp = elem.getAttributeNS(null, attrName);
	if (tmp.length() != 0) 
	{
	    int i;
	    for (i = 0; i < vals.length; i++) 
	    {
		if (tmp.equals(vals[i]))
		    break;
	    }
	    if (i == vals.length)
		throw new VRDException(9128,
				       RuleUtil.getNodeLocation(elem),
				       tmp,
				       attrName,
				       elem.getNodeName());
	    return i;
	}
	else
	{
	    // A defVal of -1 marks the attribute as required. Matching is exact and case-sensitive,
	    // and the result is the index into vals.
	    if (defVal == -1)
		throw new VRDException(9122, 
				       RuleUtil.getNodeLocation(elem),
				       attrName,
				       elem.getNodeName());
	    return defVal;
	}
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param elem
     * @param sc
     * @return XdsDN
     * @exception VRDException
     */
    public static XdsDN 
    getSrcDN(Element elem, RuleStaticContext sc)
	throws VRDException 
    {
	String tmp;
		
	String attrName = "src-dn";
	// The qualified form of the source DN is read only when the destination delimiters start with
	// '1' and the source delimiters do not. attrName is compared by identity with the literal
	// "qualified-src-dn" below.
	if (sc.destDelims[0] == '1' && sc.srcDelims[0] != '1')
	    attrName = "qualified-src-dn";
		
	tmp = elem.getAttributeNS(null, attrName);
	if (tmp.length() == 0) 
	{
	    // Computing the DN when the attribute is absent is done only for the qualified form, only
	    // for events from NDS, and only when not running externally. Every other missing case
	    // raises error 9122.
	    if (!sc.fromNDS || attrName != "qualified-src-dn" 
		|| DirXML.isExternal())
		throw new VRDException(9122,
				       RuleUtil.getNodeLocation(elem),
				       attrName,
				       elem.getNodeName());

	    // Get the source entry from the element
	    Entry entry = XdsUtil.getSrcEntry(elem);
	    if (entry == null)
		throw new VRDException(9122,
				       RuleUtil.getNodeLocation(elem),
				       attrName,
				       elem.getNodeName());

	    try
	    {
		JCContext lcontext = MiscDS.createLocalContext();
		try 
		{
		    // The entry is positioned in a temporary local context, and its DN is read and
		    // standardized there. The context is freed in the finally block even if the lookup
		    // fails.
		    entry.goTo(lcontext);
		    lcontext.setBaseDN(null, "10.\\+=*'");
		    tmp = lcontext.standardizeDN(
			JClient.getEntryInfo(lcontext, 8192).getEntryDN().toString(), 
			null);
		}
		finally 
		{
		    lcontext.free();
		}
	    }
	    catch (Throwable t) 
	    {
		// Any failure during the lookup, including errors and runtime exceptions, is reported as
		// the same missing-attribute error.
		throw new VRDException(9122,
				       RuleUtil.getNodeLocation(elem),
				       attrName,
				       elem.getNodeName());
	    }				
	}

	XdsDN dn = new XdsDN(tmp, sc.srcDelims);
	// When the qualified DN has no tree name, the tree name is borrowed from the plain "src-dn"
	// value if that value carries one.
	if (attrName == "qualified-src-dn") 
	{
	    String sdnTmp = elem.getAttributeNS(null, "src-dn");
	    XdsDN plainDN = new XdsDN(sdnTmp, sc.srcDelims);
	    if (plainDN.hasTreeName() && ! dn.hasTreeName())
		dn.copyTreeName(plainDN);				
	}
	return dn;
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param elem
     * @param prefix
     * @return String
     * @exception VRDException
     */
    public static String 
    getNamespaceDecl(Element elem, String prefix) 
	throws VRDException 
    {
	// The prefix is looked up through its literal "xmlns:" attribute on this element only, and an
	// empty declaration counts as missing.
	String attrName = new StringBuffer("xmlns:").append(prefix).toString();
	String nsURI = elem.getAttribute(attrName);
	if (nsURI.length() == 0)
	    throw new VRDException(9122,
				   RuleUtil.getNodeLocation(elem),
				   attrName,
				   elem.getNodeName());
	return nsURI;
    }

    ////////////////////////////////////////////////////////////////
    // getValues() returns the "value" elements of the "attribute"
    // in the "op".
    // Can be asked to return values of "positive operations", ie:
    // {add-attr, attr, add-value}
    //  or of "negative operations" ie:
    //  {remove-value, remove-all-values}
    // or to only return the first result.
    /*
     * @param ndsOp
     * @param attrName
     * @param which
     * @return Element[]
     */
    public static Element[] 
    getValues(Element ndsOp, String attrName, int which)
    {
	// No namespaces for value nodes.
	if (ndsOp.getNamespaceURI() != null)
	    return null;
		
	if ((which & (GETVALUES_POSITIVE | GETVALUES_NEGATIVE)) == 0)
	    return null;
		
	ArrayList vals = null;
	// In first-only mode no list is built, because every match returns at once. vals stays null
	// and the method returns null when nothing matched.
	if ((which & GETVALUES_FIRSTONLY) == 0)
	    vals = new ArrayList();
		
	String opName = ndsOp.getLocalName();
	// Only add and instance operations hold positive values outside a modify. Asking only for
	// negatives on these operations always yields null.
	if (opName.equals("add") || opName.equals("instance"))
	{
	    if ((which & GETVALUES_POSITIVE) == 0)
		return null;
	    String attrOpName = opName.equals("add") ? "add-attr" : "attr";
	    for (Node child = ndsOp.getFirstChild(); 
		 child != null; 
		 child = child.getNextSibling()) 
	    {
		if (child.getNodeType() != Node.ELEMENT_NODE 
		    || child.getNamespaceURI() != null 
		    || ! attrOpName.equals(child.getLocalName()))
		    continue;
		// Attribute names match without regard to case here, although findValue and addValue
		// compare names exactly.
		if (! attrName.equalsIgnoreCase(
			((Element)child).getAttributeNS(null, "attr-name")))
		    continue;
		// This is an "add-attr" or "attr" that is for this
		// "attribute". Look for the "value"s
		for (Node val = child.getFirstChild(); 
		     val != null; 
		     val = val.getNextSibling()) 
		{
		    if (val.getNodeType() == Node.ELEMENT_NODE 
			&& val.getNamespaceURI() == null 
			&& "value".equals(val.getLocalName())) 
		    {
			if ((which & GETVALUES_FIRSTONLY) != 0)
			    return new Element[] { (Element)val };
			vals.add(val);					
		    }
		}
	    }
	}
	else if (opName.equals("modify")) 
	{
	    for (Node child = ndsOp.getFirstChild(); 
		 child != null; 
		 child = child.getNextSibling()) 
	    {
		if (child.getNodeType() != Node.ELEMENT_NODE 
		    || child.getNamespaceURI() != null 
		    || ! "modify-attr".equals(child.getLocalName()))
		    continue;
		if (! attrName.equalsIgnoreCase(
			((Element)child).getAttributeNS(null, "attr-name")))
		    continue;
		// This is an "modify-attr" that is for this "attribute".
		// Search for "add-value", "remove-value", or
		// "remove-all-values", and if it is for this "op" look
		// for "value"s.
		for (Node vop = child.getFirstChild(); 
		     vop != null; 
		     vop = vop.getNextSibling()) 
		{
		    if (vop.getNodeType() != Node.ELEMENT_NODE 
			|| vop.getNamespaceURI() != null)
			continue;
		    // A value operation passes this check only when its kind matches a requested polarity.
		    // add-value counts as positive. remove-value and remove-all-values count as negative.
		    if (! ("add-value".equals(vop.getLocalName())
			   && (which & GETVALUES_POSITIVE) != 0
			   || "remove-value".equals(vop.getLocalName())
			   && (which & GETVALUES_NEGATIVE) != 0
			   || "remove-all-values".equals(vop.getLocalName())
			   && (which & GETVALUES_NEGATIVE) != 0))
			continue;
		    // remove-all-values has no value children, so in first-only mode a new empty "value"
		    // element stands in as its result. That element is created in the document but never
		    // attached to it.
		    if ("remove-all-values".equals(vop.getLocalName())
			&& (which & GETVALUES_FIRSTONLY) != 0)
			return new Element[] 
			    {
				ndsOp.getOwnerDocument().createElementNS(
				    null, "value") 
			    };
		    for (Node val = vop.getFirstChild(); 
			 val != null; 
			 val = val.getNextSibling()) 
		    {
			if (val.getNodeType() == Node.ELEMENT_NODE 
			    && val.getNamespaceURI() == null 
			    && "value".equals(val.getLocalName())
			    ) 
			{
			    if ((which & GETVALUES_FIRSTONLY) != 0)
				return new Element[] { (Element)val };
			    vals.add(val);					
			}
		    }
		}
	    }
	}

	if (vals != null && vals.size() != 0)
	    return (Element[])vals.toArray(new Element[vals.size()]);
	return null;
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param ndsOp
     * @param attrName
     * @param sc
     * @param dc
     * @return Element
     * @exception VRDException
     */
    public static Element getSrcInstance(
	Element ndsOp, String attrName, RuleStaticContext sc,
	RuleDynamicContext dc) 
	throws VRDException 
    {
	Element ele;
		
	// Build a query operation node
	Element input = NdsDtd.createDoc("input");
	Document doc = input.getOwnerDocument();
	Element qop = doc.createElementNS(null, "query");
	input.appendChild(qop);
	qop.setAttributeNS(null, "scope", "entry");

	XdsUtil.copyAttributeNS(ndsOp, null, 
				"class-name", qop);
	// The source identifiers are written as the destination fields of the query, because the query
	// runs against the source side.
	XdsUtil.copyAttributeNS(ndsOp, null, "src-dn", 
				qop, null, "dest-dn");
	XdsUtil.copyAttributeNS(ndsOp, null, "src-entry-id", 
				qop, null, "dest-entry-id");

	if (! sc.fromNDS) 
	{
	    String assoc = XdsUtil.getAssociationValue(ndsOp);
	    if (assoc != null && assoc.length() != 0) 
	    {
		ele = doc.createElementNS(null, "association");
		qop.appendChild(ele);
		XdsUtil.setNodeText(ele, assoc);
	    }
	}

	ele = doc.createElementNS(null, "read-attr");
	qop.appendChild(ele);
	ele.setAttributeNS(null, "attr-name", attrName);

	// Perform the query
	Document output = dc.srcQueryProcessor.query(doc);
	// A null query result gives null, and so does a result with no instance element.
	if (output == null)
	    return null;
		
	// Extract the first instance element
	return XdsUtil.getFirstElementByTagNameNS(output, null, "instance");
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param ndsOp
     * @param attrName
     * @param sc
     * @param dc
     * @return Element
     * @exception VRDException
     */
    public static Element getDestInstance(
	Element ndsOp, String attrName, RuleStaticContext sc,
	RuleDynamicContext dc) 
	throws VRDException 
    {
	Element ele;
		
	// Build a query operation node
	Element input = NdsDtd.createDoc("input");
	Document doc = input.getOwnerDocument();
	Element qop = doc.createElementNS(null, "query");
	input.appendChild(qop);
	qop.setAttributeNS(null, "scope", "entry");

	XdsUtil.copyAttributeNS(ndsOp, null, 
				"class-name", qop);
	boolean hasDN = XdsUtil.copyAttributeNS(ndsOp, null, 
						"dest-dn", qop);

	hasDN |= XdsUtil.copyAttributeNS(ndsOp, null, 
					 "dest-entry-id", qop);
	// For events from NDS, or when the operation gives neither a destination DN nor an entry ID,
	// the association is sent as an extra key.
	if (sc.fromNDS || ! hasDN) 
	{
	    String assoc = XdsUtil.getAssociationValue(ndsOp);
	    if (assoc != null && assoc.length() != 0) 
	    {
		ele = doc.createElementNS(null, "association");
		qop.appendChild(ele);
		XdsUtil.setNodeText(ele, assoc);
	    }
	}

	ele = doc.createElementNS(null, "read-attr");
	qop.appendChild(ele);
	ele.setAttributeNS(null, "attr-name", attrName);

	// Perform the query
	Document output = dc.destQueryProcessor.query(doc);
	if (output == null)
	    return null;
		
	// Extract the first instance element
	return XdsUtil.getFirstElementByTagNameNS(output, null, "instance");
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param ndsOp
     * @param attrName
     * @param val
     * @return Element
     */
    public static Element 
    findValue(Element ndsOp, String attrName, Element val)
    {
	for (Node child = ndsOp.getFirstChild(); 
	     child != null; 
	     child = child.getNextSibling()) 
	{
	    if (child.getNodeType() != Node.ELEMENT_NODE)
		continue;
			
	    if (! ((Element)child).getAttributeNS(null, 
						  "attr-name").equals(attrName))
		continue;
	    for (Node vp = child.getFirstChild(); 
		 vp != null; 
		 vp = vp.getNextSibling()) 
	    {
		if (vp.getNodeType() == Node.ELEMENT_NODE
		    && ((Element)vp).getNodeName().equals("value")
		    && valuesEqual(val, (Element)vp))
		    return (Element)vp;
	    }
	}
	return null;
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param ndsOp
     * @param attrName
     * @param val
     * @param alreadyChecked
     * @param sc
     * @return boolean
     */
    public static boolean 
    addValue(Element ndsOp, String attrName, Element val, 
	     boolean alreadyChecked, 
	     RuleStaticContext sc)
    {
	Element add = null;
	for (Node child = ndsOp.getFirstChild(); 
	     child != null; 
	     child = child.getNextSibling()) 
	{
	    if (child.getNodeType() != Node.ELEMENT_NODE)
		continue;
	    if (! ((Element)child).getAttributeNS(
		       null, "attr-name").equals(attrName))
		continue;
			
	    // We now have an attr-name that we care about.
	    add = (Element)child;
	    for (Node vp = add.getFirstChild(); 
		 vp != null; 
		 vp = vp.getNextSibling()) 
	    {
		if (vp.getNodeType() != Node.ELEMENT_NODE
		    || ! ((Element)vp).getNodeName().equals(
			      "value"))
		    continue;
		// When alreadyChecked is false, any existing value for the attribute stops the add,
		// whether or not it equals val. Duplicate comparison happens only when alreadyChecked is
		// true.
		if (! alreadyChecked) 
		{
		    if (sc.tracer.getLevel() >= 3)
			sc.tracer.trace(3, 
					"rct_skipping_value_not_needed", 
					messageSource, 
					attrName,
					makeTraceValue(val));
		    return false;
		}
		if (valuesEqual(val, (Element)vp)) 
		{
		    // The value is definitely present, so don't add
		    if (sc.tracer.getLevel() >= 3)
			sc.tracer.trace("rct_skipping_value_dup", messageSource,
					attrName, makeTraceValue(val));
		    return false;
		}
	    }
	}
		
	Document doc;
	String tagName;
	// A new attribute container is created only when no child of ndsOp names this attribute. Its
	// tag follows the operation: "add-attr" under add, "search-attr" under query, and "attr"
	// otherwise.
	if (add == null)
	{
	    if (sc.tracer.getLevel() >= 3)
		sc.tracer.trace("rct_adding_value", messageSource, attrName,
				makeTraceValue(val));
		
	    doc = ndsOp.getOwnerDocument();
	    if (ndsOp.getNodeName().equals("add"))
		tagName = "add-attr";
	    else if (ndsOp.getNodeName().equals("query"))
		tagName = "search-attr";
	    else
		tagName = "attr";
	    add = doc.createElementNS(null, tagName);
	    add.setAttributeNS(null, "attr-name", attrName);
	    addAttr(ndsOp, add);
	}
	// val is appended as it is, so it must belong to the same document as ndsOp.
	add.appendChild(val);
	return true;
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param ndsOp
     * @param attr
     */
    public static void 
    addAttr(Element ndsOp, Element attr)
    {		
	// We add the add-attr before the first password element,or before
	// any operation-data elements in case of error handler processing.
	ndsOp.insertBefore(attr, 
			   XdsUtil.getFirstChildElementByTagNameNS(ndsOp, null, 
								   "password"));
	Element[] elems = XdsUtil.getChildElementsByTagNameNS(ndsOp, null, 
							      "operation-data");
	// Each operation-data element is removed and appended again, which moves it after the new
	// attribute and keeps those elements last, in their existing order.
	for (int i = 0; i < elems.length; i++) 
	{
	    ndsOp.removeChild(elems[i]);
	    ndsOp.appendChild(elems[i]);
	}
    }

    ////////////////////////////////////////////////////////////////
    // Both values must belong to the same attribute!!
    /*
     * @param val1
     * @param val2
     * @return boolean
     */
    public static boolean 
    valuesEqual(Element val1, Element val2)
    {
	Element[] comps1 = XdsUtil.getChildElementsByTagNameNS(val1, null, 
							       "component");
	Element[] comps2 = XdsUtil.getChildElementsByTagNameNS(val2, null, 
							       "component");
	if (comps1.length != comps2.length)
	    return false;
	// Two values with no components are compared by their whole text, which is case-sensitive.
	if (comps1.length == 0)
	    return XdsUtil.getNodeText(val1).equals(XdsUtil.getNodeText(val2));

	int compCount = comps1.length;
	for (int i = 0; i < compCount; i++) 
	{
	    String name = comps1[i].getAttributeNS(null, "name");
	    int j;
	    for (j = 0; j < compCount; j++) 
	    {
		// Matched components in the second value are nulled out, so each one can pair with only
		// one component of the first value. Duplicate names are therefore paired one by one, and
		// component order does not matter. This overwrites only the array from
		// getChildElementsByTagNameNS.
		if (comps2[j] == null)
		    continue;
		if (name.equals(comps2[j].getAttributeNS(null, "name")))
		    break;
	    }
	    if (j >= compCount)
		return false;
			
	    // Same name found, check the values
	    if (! XdsUtil.getNodeText(comps1[i]).equals(XdsUtil.getNodeText(comps2[j])))
		return false;
			
	    comps2[j] = null;
	}
		
	return true;
    }

    ////////////////////////////////////////////////////////////////
    // Methods used for tracing ////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////
    /*
     * @param node
     * @return String
     */
    public static String 
    getNodeLocation(Node node) 
    {				
	String baseURI;
	String location = "";
	int line;

	if (node instanceof NodeImpl)
	{
	    baseURI = ((NodeImpl)node).getBaseURI();
	    location = baseURI;
	    // The location is a base URI, with ":" and the line number appended when the line is
	    // positive. Nodes outside NodeImpl give "". A NodeImpl with no base URI gives that URI as
	    // it is.
	    if (baseURI != null && baseURI.length() > 0)
	    {
		if ((line = ((NodeImpl)node).getLineNumber()) > 0) 
		    location = baseURI + ":" + line;
	    }
	}
			
	return location;
    }

    ////////////////////////////////////////////////////////////////
    /*
     * @param val
     * @return String
     */
    public static String 
    makeTraceValue(Element val) 
    {
	Element[] comps = XdsUtil.getChildElementsByTagNameNS(val, null, 
							      "component");
	if (comps.length > 0) 
	{
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < comps.length; i++) 
	    {
		// Components are joined with "#" in document order. For example, components "a" and "b"
		// give "a#b".
		if (i > 0)
		    sb.append("#");
		sb.append(XdsUtil.getNodeText(comps[i]));
	    }
	    return sb.toString();
	}
	else
	    return XdsUtil.getNodeText(val);
    }

    ////////////////////////////////////////////////////////////////
    // This method takes an array of value elements for an
    // "eDirectory Entitlement" attribute, and returns the entitlement names
    // which match a specific entitlement type and resource.
    /*
     * @param vals
     * @param eType
     * @param resourceId
     * @param firstOnly
     * @return String[]
     */
    public static String [] 
    getEntitlementValues(Element [] vals, String eType, 
			 String resourceId, boolean firstOnly)
    {
	ArrayList nameArray = new ArrayList(vals.length);
	for (int i = 0; i < vals.length; i++) 
	{
	    Element [] comps = XdsUtil.getChildElementsByTagNameNS(vals[i], null, 
								   "component");
	    // Values with fewer than three components are skipped. Component 0 is compared with the
	    // type and component 2 with the resource, both without regard to case. Component 1 is
	    // returned as the name.
	    if (comps.length < 3)
		continue;
	    if ( ! eType.equalsIgnoreCase(XdsUtil.getNodeText(comps[0])))
		continue;
	    if ( ! resourceId.equalsIgnoreCase(XdsUtil.getNodeText(comps[2])))
		continue;
	    nameArray.add(XdsUtil.getNodeText(comps[1]));
	    if (firstOnly)
		break;
	}
	// When nothing matches the result is null, not an empty array.
	if (nameArray.size() == 0)
	    return null;
	nameArray.trimToSize();
	return (String [])nameArray.toArray(new String[nameArray.size()]);
    }

    ////////////////////////////////////////////////////////////////
    // This method makes a guess as to the Structured syntax of an
    // attribute based on the name of one of its components.
    /*
     * @param cName
     * @return int
     */
    public static int 
    guessStructuredSyntaxFromComponentName(String cName) 
    {
	// Component names are compared without regard to case, the first matching branch wins, and 0
	// means no guess.
	if (cName.equalsIgnoreCase("octet"))
	    return 13;
	else if (cName.equalsIgnoreCase("string"))
	    return 6;
	else if (cName.equalsIgnoreCase("eMailType") ||
		 cName.equalsIgnoreCase("eMailAddr"))
	    return 14;
	else if (cName.equalsIgnoreCase("faxNumber") ||
		 cName.equalsIgnoreCase("faxBitCount") ||
		 cName.equalsIgnoreCase("faxParameters"))
	    return 11;
	else if (cName.equalsIgnoreCase("holdEntryDn") ||
		 cName.equalsIgnoreCase("holdAmount"))
	    return 26;
	else if (cName.equalsIgnoreCase("netAddrType") ||
		 cName.equalsIgnoreCase("netAddr"))
	    return 12;
	else if (cName.equalsIgnoreCase("protectedName") ||
		 cName.equalsIgnoreCase("trustee") ||
		 cName.equalsIgnoreCase("privileges"))
	    return 17;
	else if (cName.equalsIgnoreCase("nameSpace") ||
		 cName.equalsIgnoreCase("volume") ||
		 cName.equalsIgnoreCase("path"))
	    return 15;
	else if (cName.equalsIgnoreCase("server") ||
		 cName.equalsIgnoreCase("replicaType") ||
		 cName.equalsIgnoreCase("replicaNumber") ||
		 cName.equalsIgnoreCase("count"))
	    return 16;
	else if (cName.equalsIgnoreCase("seconds") ||
		 cName.equalsIgnoreCase("replicaNumber") ||
		 cName.equalsIgnoreCase("eventId"))
	    return 19;
	else if (cName.equalsIgnoreCase("dn") ||
		 cName.equalsIgnoreCase("level") ||
		 cName.equalsIgnoreCase("interval"))
	    return 25;
	return 0;
    }
		
    //  This method finds or creates a suitable modify operation.  If none
    //  can be found or created null is returned.
    /*
     * @param opNode
     * @param association
     * @param destDN
     * @param className
     * @param options
     * @return Element
     */
    public static Element 
    findOrCreateModOperation(
	Element opNode, String association, String destDN,
	String className, int options) 
    {
	
	Element modOpNode = null;
	// Analyze options for erroneous or undefined combinations.
	if ((options & (FOC_FORCE_AFTER | FOC_DIRECT_SRC | FOC_DIRECT_DEST)) != 0)
	    options = (options & ~FOC_FORCE_BEFORE) | FOC_FORCE_AFTER;

	if ((options & FOC_FORCE_CURRENT) != 0)
	    modOpNode = opNode;
	else
	{
	    // Without a search key there is nothing to match on, so the caller gets null instead of a
	    // new operation. This check is skipped when the current operation is forced.
	    if (association.length() == 0 && destDN.length() == 0)
		return null;
			
	    Node firstChild = opNode;
	    Element stopAtNode = null;
			
	    // Start searching at the beginning if required
	    if ((options & FOC_FORCE_BEFORE) != 0)
	    {
		firstChild = opNode.getParentNode().getFirstChild();
		stopAtNode = opNode;
	    }
	    // Start searching after the current operation if required
	    else if ((options & FOC_FORCE_AFTER) != 0)
		firstChild = opNode.getNextSibling();
			
	    for (Node child = firstChild; 
		 child != null && child != stopAtNode; child = child.getNextSibling()) 
	    {
		if (child.getNodeType() != Node.ELEMENT_NODE)
		    continue;

		String direct = 
		    ((Element)child).getAttributeNS(null, "direct");
		// Choose the last matching operation.
		if (((options & FOC_DIRECT_DEST) != 0 && direct.equals("dest"))
		    || ((options & FOC_DIRECT_SRC) != 0 && direct.equals("src"))
		    || ((options & (FOC_DIRECT_DEST | FOC_DIRECT_SRC)) == 0 
			&& direct.length() == 0))
		{
		    modOpNode = (Element)child;
		}
	    }
	}
		
	// XXX if modOpNode==opNode we should really check the direction
	// of the operation (we currently assume the doc style expects this)
	if (modOpNode != null && modOpNode.getNamespaceURI() == null)
	{
	    // A found or current operation is reused only if it is a modify, or an add when adds are
	    // allowed, and only if each non-empty association, DN and class name equals its value on
	    // that operation. For password requests only the add case can match. Otherwise a new
	    // operation is created.
	    if ((((options & FOC_PASSWORD) == 0 
		  && modOpNode.getLocalName().equals("modify"))
		 || ((options & FOC_ALLOW_ADD) != 0 
		     && modOpNode.getLocalName().equals("add")))
		&& (association.length() == 0 
		    || association.equals(XdsUtil.getAssociationValue(modOpNode)))
		&& (destDN.length() == 0 || 
		    destDN.equals(modOpNode.getAttributeNS(null, "dest-dn")))
		&& (className.length() == 0 || 
		    className.equals(modOpNode.getAttributeNS(
					    null, "class-name"))))
	    {
		return modOpNode;
	    }
	}
		
	// Create a new modify node
	Document doc = opNode.getOwnerDocument();
	modOpNode = doc.createElementNS(null, 
					((options & FOC_PASSWORD) != 0 
					 ? "modify-password" 
					 : "modify"));

	// A new operation goes just before opNode only for a before-search. In every other case it is
	// appended as the parent's last child.
	if ((options & FOC_FORCE_BEFORE) != 0)
	    opNode.getParentNode().insertBefore(modOpNode, opNode);
	else
	    opNode.getParentNode().appendChild(modOpNode);

	XdsUtil.copyAttributeNS(opNode, null, "event-id", modOpNode);
	if (destDN.length() != 0)
	    modOpNode.setAttributeNS(null, "dest-dn", destDN);
	if (className.length() != 0)
	    modOpNode.setAttributeNS(null, "class-name", className);
	if (association.length() != 0) 
	{
	    Element ele = doc.createElementNS(null, "association");
	    modOpNode.appendChild(ele);
	    XdsUtil.setNodeText(ele, association);
	}
	if ((options & FOC_DIRECT_SRC) != 0)
	    modOpNode.setAttributeNS(null, "direct", "src");
	else if ((options & FOC_DIRECT_DEST) != 0)
	    modOpNode.setAttributeNS(null, "direct", "dest");

	return modOpNode;
    }

    //---------------------------------------------------------
    // trigger the update of the document order for sandbox
    // DocumentFragment
    /*
     *
     * @param dynamicContext RuleDynamicContext
     * @returns void
     */
    public static void updateSandboxDocumentOrder(RuleDynamicContext dynamicContext)
    {	
	// Only update the document ordering if the sandBoxFragment
	// is something we support updating
	if (dynamicContext.sandBoxFragment != null && dynamicContext.sandBoxFragment instanceof DocumentFragmentImpl)
	{
	    ((DocumentFragmentImpl)dynamicContext.sandBoxFragment).updateDocumentOrder();
	}		
    }

    //---------------------------------------------------------
    // Create a text node in the sandbox fragment. It is preceded
    // by an empty comment node, and both are given document order
    // positions after the current last child.
    //
    /*
     *
     * @param nodeText String
     * @param dynamicContext RuleDynamicContext
     * @returns Text
     */
    public static Text createSandboxTextNode(String nodeText, RuleDynamicContext dynamicContext)
    {
	Document doc = dynamicContext.sandBoxFragment.getOwnerDocument();
	Text textNode = doc.createTextNode(nodeText);

	// Only update the document ordering if the sandBoxFragment
	// is something we support updating
	if (dynamicContext.sandBoxFragment != null && dynamicContext.sandBoxFragment instanceof DocumentFragmentImpl)
	{
	    DocumentFragmentImpl fragment = (DocumentFragmentImpl)dynamicContext.sandBoxFragment;
	    boolean wasOrdered = fragment.isOrderCurrent();
	    NodeImpl lastChild = (NodeImpl)fragment.getLastChild();
	    Comment commentNode = doc.createComment("");
	    fragment.appendChild(commentNode);
	    fragment.appendChild(textNode);
	    // The empty comment gets the last child's order plus 0.5 and the text node plus 1.0, so
	    // both sort after every existing child. For example, a last child at order 4.0 gives the
	    // comment 4.5 and the text 5.0. The fragment's order-current flag is then put back to what
	    // it was before the appends.
	    if (lastChild != null)
	    {
		((CommentImpl)commentNode).setDocumentOrder(lastChild.getDocumentOrder() + 0.5);
		((TextImpl)textNode).setDocumentOrder(lastChild.getDocumentOrder() + 1.0);
		fragment.setOrderCurrent(wasOrdered);
	    }
	}
	else
	{
	    dynamicContext.sandBoxFragment.appendChild(textNode); 
	}
	return textNode;
    }

    //----------------------------------------------------------------------
    //
    /*
     * @param dn
     * @param delims
     * @return XdsDN
     * @exception VRDException
     */
    public static XdsDN 
    parseDN(String dn, char [] delims) 
	throws VRDException
    {
	XdsDN xdsdn = new XdsDN(dn, delims);
	// A non-zero parse error becomes VRDException 9172, which carries the original DN text.
	if (xdsdn.getParseErr() != 0)
	    throw new VRDException(9172, dn);
	return xdsdn;
    }
}
