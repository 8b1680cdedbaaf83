package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A &lt;query&gt; element contains specific parameters and criteria for executing a Query command.
 */
public class XDSQueryElement extends ElementImpl implements CommandElement, AssociationElementParent
{
	/**
	 * Identifies the unlimited query result count.
	 */
	public static final Integer UNLIMITED_RESULTS				= new Integer(Integer.MAX_VALUE);

	private XDSAssociationElement	association				;
	private QueryScope scope					;
	private XDSReadParentElement	readParent				;
	private boolean					readAttributes			;
	private List					searchClasses			;
	private List					searchAttrs				;
	private List					readAttrs				;
	private boolean					identity				;
	private int						noOfReadParents			;
	private String					scopeString				;
	private int						noOfAssociations		;
	/**
	 * Set when nameless and named read-attr elements are mixed; validate rejects it.
	 */
	private boolean					ambiguousReadAttr		;

	XDSQueryElement(Element query, DocumentImpl myDocument)
		throws XDSParseException
	{
		// init before parsing, attributes before children, and validate last, since it checks the
		// scope and the counts that parsing collects.
		super(query, myDocument);
		init();
		parseAttributes();
		parseChildNodes();
		validate();
	}

	XDSQueryElement(DocumentImpl myDocument, Element myParentElement)
	{
		super(myDocument, myParentElement, "query");
	}

	/**
	 * Lets a subclass write the same content under another tag name.
	 */
	protected XDSQueryElement(DocumentImpl myDocument, Element myParentElement, String tagName)
	{
		super(myDocument, myParentElement, tagName);
	}

	private void init()
	{
		association		=	null				;
		// Stays true unless a nameless read-attr comes before any named one.
		readAttributes	=	true				;
		// Each list stays the shared EMPTY_LIST until its first child is added;
		// shouldSearchAllClasses and the contains methods test for that exact object, so another
		// empty list must never replace it.
		searchClasses	=	Collections.EMPTY_LIST	;
		searchAttrs		=	Collections.EMPTY_LIST	;
		readAttrs		=	Collections.EMPTY_LIST	;
		readParent		=	null			;
		noOfAssociations=	0				;
		noOfReadParents	=	0				;
		scope           =   null			;
		scopeString		= 	null			;
		ambiguousReadAttr=  false       ;
	}

	private void validate()
		throws XDSParseException
	{
		if (document.validate)
		{
			if (ambiguousReadAttr)
				throw new XDSParseException(Errors.DuplicateElement("read-attr"));
			// Extra read-parent elements are only counted when parsed, so a count above one is
			// reported here.
			if (noOfReadParents > 1)
				throw new XDSParseException(Errors.DuplicateElement("read-parent"));

			Lib.AssociationElementParent_validate(this,association,noOfAssociations,false);

			// A scope that was given but not recognized is reported as a bad value; no scope at
			// all is reported as missing.
			if (scope == null) {
				if (scopeString != null)
					throw new XDSParseException(Errors.BadAttributeValue("scope",scopeString));
				throwMissingAttributeException("scope");
			}
		}
	}
	// ATTRIBUTE METHODS

/**
 * Always returns null for a query.
 */
	public String getSrcDN()
	{
		Lib.CheckContext(document.context, 0);
		return null;

	}

/**
 * Always returns null for a query.
 */
	public String getQualifiedSrcDN()
	{
		Lib.CheckContext(document.context, 0);
		return null;

	}
	/**
	 * Always returns null for a query.
	 */
	public String getSrcEntryID()
	{
		Lib.CheckContext(document.context, 0);
		return null;
	}

	/**
	 * Returns the scope of this query, or null if it was not recognized.
	*/
	public QueryScope getScope()
	{
		Lib.CheckContext(document.context, 0);
		return scope;
	}

	/**
	 *		Returns true if this is the Driver identity query.
	 */
	public boolean isIdentity()
	{
		Lib.CheckContext(document.context, 0);
		return identity;
	}

	/**
	 * Indicates whether the scope is entry.
	 */
	public boolean hasEntryScope()
	{
		Lib.CheckContext(document.context, 0);
		return scope == QueryScope.ENTRY;
	}

	/**
	 * Indicates whether the scope is subordinates.
	 */
	public boolean hasSubordinatesScope()
	{
		Lib.CheckContext(document.context, 0);
		return scope == QueryScope.SUBORDINATES;
	}

	/**
	 * Indicates whether the scope is subtree.
	 */
	public boolean hasSubtreeScope()
	{
		Lib.CheckContext(document.context, 0);
		return scope == QueryScope.SUBTREE;
	}

	private void parseAttributes()
		throws XDSParseException
	{
		scopeString	= super.attributeValueGet("scope");
		// Lookup may give null for an unknown value; the raw string is kept so validate can report
		// it.
		scope		= QueryScope.Lookup(scopeString);
		// identity can also be set by a special search-class; nothing sets it back to false.
		if ("query-driver-ident".equals(super.attributeValueGet("event-id")))
			identity = true;
	}


	// LAZY OBJECT CREATION
	private List searchClasses(int noOfElements)		{if (searchClasses == Collections.EMPTY_LIST)	searchClasses = new LinkedList();		return searchClasses;}
	/**
	 * noOfElements is not used; these lists are created empty.
	 */
	private List searchAttrs(int noOfElements)			{if (searchAttrs   == Collections.EMPTY_LIST)	searchAttrs   = new LinkedList();		return searchAttrs;}
	private List readAttrs(int noOfElements)			{if (readAttrs     == Collections.EMPTY_LIST)	readAttrs     = new LinkedList();		return readAttrs;}

	private void setReadParent(XDSReadParentElement someParent)
	{
		// Keep the first read-parent; the count lets validate reject a second one.
		if (readParent == null) readParent = someParent;
		++noOfReadParents;
	}

	// PARSE METHODS

	private void setAssociation(XDSAssociationElement someAssociation)
	{
		// Keep the first association; the count is passed to validate.
		if (association == null)
			association = someAssociation;
		++noOfAssociations;
	}

	protected ElementImpl parseChildElement(
		Element childElement,
		String tagName,
		int position,
		int noOfElements)
		throws XDSParseException
	{
		// A tag not handled below yields a null child.
		ElementImpl	child	= null;
		if ("search-class".equals(tagName))
		{
			child	= new XDSSearchClassElement(childElement, document);
			XDSSearchClassElement searchClass = (XDSSearchClassElement) child;
			// A search-class naming __driver_identification_class__ also marks the driver identity
			// query.
			if ("__driver_identification_class__".equals(searchClass._getClassName()))
				identity = true;
			searchClasses(noOfElements).add(searchClass);
		}
		else if ("search-attr".equals(tagName))
		{
			child	= new XDSSearchAttrElement(childElement, document);
			searchAttrs(noOfElements).add(child);
		}
		else if ("read-attr".equals(tagName))
		{
			child	= new XDSReadAttrElement(childElement, document);
			XDSReadAttrElement readAttr = (XDSReadAttrElement) child;
			// Examples: nameless alone turns reading off and stores nothing; named then nameless
			// is ambiguous; nameless then nameless turns reading off and stores only the second.
			if (readAttributes)
			{
				if (readAttr._isNameless())
				{
					//  A nameless read-attr turns off attribute reading; after named
					//  read-attr elements it makes the query ambiguous.
					if (readAttrs == Collections.EMPTY_LIST)
						readAttributes = false;
					else
						ambiguousReadAttr = true;
				}
			else
				readAttrs(noOfElements).add(readAttr);
			}
			else
			{
				// Once reading is off, a named read-attr makes the query ambiguous; either kind is
				// stored.
				if (readAttr._isNameless() == false) ambiguousReadAttr = true;
				readAttrs(noOfElements).add(readAttr);
			}
		}
		else if ("read-parent".compareTo(tagName) == 0)
		{
			child	= new XDSReadParentElement(childElement, document);
			setReadParent((XDSReadParentElement) child);
		}
		else if ("association".compareTo(tagName) == 0)
		{
			child	= new XDSAssociationElement(childElement, document);
			setAssociation((XDSAssociationElement) child);
		}
		return child;
	}

	public List childElements()
	{
		return super.childElements();
	}

	public XDSAssociationElement extractAssociationElement()
	{
		return Lib.AssociationElementParent_associationElement(this, association);
	}

	public String extractAssociationText()
	{
		return Lib.TextParent_extractText(this,association);
	}

	/**
	 * Returns the value of the class-name attribute.
	 */
	public String getClassName()
	{
		return Lib.GetAttributeValue(this, "class-name");
	}
	/**
	 * Returns the value of the dest-dn attribute.
	 */
	public String getDestDN()
	{
		return Lib.GetAttributeValue(this, "dest-dn");
	}

	/**
	 * Returns the event id of this command.
	 */
	public String getEventID()
	{
		return Lib.CommandElement_getEventID(this);
	}


	/**
	* Indicates whether all classes are to be searched.
	* @return		true if there are no &lt;search-class&gt; elements.
	*/
	public boolean shouldSearchAllClasses()
	{
		return searchClasses == Collections.EMPTY_LIST;
	}


	/**
	 * Indicates whether attribute data is to be retrieved.
	 * @return		false if a nameless &lt;read-attr&gt; came before any named one; true otherwise.
	 */
	public boolean shouldReadAttributes()
	{
		Lib.CheckContext(document.context, 0);
		return readAttributes;
	}


	/**
	 * Indicates whether this command designates the root base object.
	 * @return		true if there is neither an &lt;association&gt; element nor a dest-dn attribute.
	 */
	public boolean hasRootBaseObject()
	{
		Lib.CheckContext(document.context, 0);
		// The dest-dn attribute is read directly here, not through getDestDN.
		return association == null && super.attributeValueGet("dest-dn")==null;
	}


	// CONTENT CHECK METHODS

	/**
	 * Indicates whether the &lt;query&gt; element contains any &lt;search-attr&gt;
	 * elements.
	 */
	public boolean containsSearchAttrElements()
	{
		Lib.CheckContext(document.context, 0);
		return searchAttrs != Collections.EMPTY_LIST;
	}

	/**
	 * Indicates whether the &lt;query&gt; element contains any &lt;read-attr&gt;
	 * elements.
	 */
	public boolean containsReadAttrElements()
	{
		Lib.CheckContext(document.context, 0);
		return readAttrs != Collections.EMPTY_LIST;
	}

	/**
	 * Indicates whether the &lt;query&gt; element contains any &lt;search-class&gt;
	 * elements.
	 */
	public boolean containsSearchClassElements()
	{
		Lib.CheckContext(document.context, 0);
		return searchClasses != Collections.EMPTY_LIST;
	}

	/**
	 * Convenience method to extract a list of &lt;search-class&gt; subject elements.
	 */
	public List extractSearchClassElements()
	{
		return Lib.GetElements(this,searchClasses);
	}

	/**
	 * Convenience method to extract a list of &lt;search-attr&gt; subject elements.
	 */
	public List extractSearchAttrElements()
	{
		return Lib.GetElements(this,searchAttrs);
	}

	/**
	 * Convenience method to extract a list of &lt;read-attr&gt; subject elements.
	 */
	public List extractReadAttrElements()
	{
		return Lib.GetElements(this,readAttrs);
	}

	// ADVANCED GETS


	/**
	 * Indicates whether the &lt;read-parent&gt; element is present in this query command.
	 */
	public boolean shouldReadParent()
	{
		Lib.CheckContext(document.context, 0);
		return readParent != null;
	}

	/**
	 * Convenience method to extract a &lt;read-parent&gt; subject element.
	 */
	public XDSReadParentElement extractReadParentElement()
	{
		Lib.CheckContext(document.context, 0);
		return readParent;
	}

	/**
	 * Returns the maximum number of results desired for the query.
	 *
	 * @return		always the value of {@link #UNLIMITED_RESULTS}.
	 * @see #UNLIMITED_RESULTS
	 */

	public int getMaxResultCount()
	{
		Lib.CheckContext(document.context, 0);
		// A plain query never limits results; the answers below are fixed in the same way.
		return UNLIMITED_RESULTS.intValue();
	}

	/**
	 * Always returns false for a query.
	 */
	public boolean containsQueryToken()
	{
		Lib.CheckContext(document.context, 0);
		return false;
	}

	/**
	 * Always returns null for a query.
	 */
	public XDSQueryTokenElement extractQueryToken()
	{
		Lib.CheckContext(document.context, 0);
		return null;
	}

	/**
	 * Always returns null for a query.
	 */
	public String extractQueryTokenText()
	{
		Lib.CheckContext(document.context, 0);
		return null;
	}

	/**
	 * Indicates whether the result count is unlimited.
	 * @return		always true.
	 */

	public boolean hasUnlimitedResults()
	{
		Lib.CheckContext(document.context, 0);
		return true;
	}

	/**
	 * Indicates whether the result count is limited.
	 *
	 * @return		negation of hasUnlimitedResults ()
	 * @see #hasUnlimitedResults()
	 */
	public boolean hasLimitedResults()
	{
		Lib.CheckContext(document.context, 0);
		return false;
	}

	public boolean isCancelled()
	{
		Lib.CheckContext(document.context, 0);
		return false;
	}

	public boolean isExtended()
	{
		Lib.CheckContext(document.context, 0);
		return false;
	}

	public boolean isInitialQuery()
	{
		Lib.CheckContext(document.context, 0);
		return true;
	}

	public boolean isSubsequentQuery()
	{
		Lib.CheckContext(document.context, 0);
		return false;
	}


	// SET METHODS

	public void setDestDN(String	someDN)
	{
		super.attributeValueSet("dest-dn",		someDN );}

	public void setClassName(String	someName)
	{
		super.attributeValueSet("class-name", 	someName);}

	public void setEventID(String	someID)
	{
		Lib.CommandElement_setEventID(this,			someID);}
	public void setDestEntryID(String	someID)
	{
		super.attributeValueSet("dest-entry-id", 	someID);
	}
	public void setScope(QueryScope someScope)
	{
		Lib.CheckContext(document.context, 1);
		// A null scope is ignored and leaves any existing scope attribute as it is.
		if (someScope != null) element.setAttribute("scope", someScope.toString());
	}

	/**
	* Appends an &lt;association&gt; element to this &lt;query&gt; element.
	*/
	public XDSAssociationElement appendAssociationElement(String value)
	{
		return Lib.AssociationElementParent_appendAssociationElement(this ,value);
	}

	/**
	* Appends a &lt;search-class&gt; element to this &lt;query&gt; element.
	*/
	public XDSSearchClassElement appendSearchClassElement()
	{
		Lib.CheckContext(document.context, 1);
		return new XDSSearchClassElement(document, element);
	}

	/**
	* Appends a &lt;search-attr&gt; element to this &lt;query&gt; element.
	*/
	public XDSSearchAttrElement appendSearchAttrElement()
	{
		Lib.CheckContext(document.context, 1);
		return new XDSSearchAttrElement(document, element);
	}

	/**
	* Appends a &lt;read-attr&gt; element to this &lt;query&gt; element.
	*/
	public XDSReadAttrElement appendReadAttrElement()
	{
		Lib.CheckContext(document.context, 1);
		return new XDSReadAttrElement(document, element);
	}

	/**
	* Appends a &lt;read-parent&gt; element to this &lt;query&gt; element.
	*/
	public XDSReadParentElement appendReadParentElement()
	{
		Lib.CheckContext(document.context, 1);
		// At most one read-parent is appended; later calls return the same element.
		if (readParent == null) readParent = new XDSReadParentElement(document, element);
		return readParent;
	}
}
