/*
 * Wraps a parsed query-ex element, adding a result limit, a cancel flag and an optional query
 * token to the query handling inherited from XDSQueryElement. The parsing constructor reads
 * max-result-count and cancel into fields, and validate then checks them together with the count
 * of query-token children gathered by parseChildElement and setQueryToken. Public getters answer
 * from those fields. The setters and appendQueryTokenElement only write to the DOM element.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.List;

import org.w3c.dom.Element;

public class XDSQueryExElement extends XDSQueryElement implements CommandElement, AssociationElementParent
{
    // Marks a max-result-count value that could not be parsed
    private static final Integer ILLEGAL_RESULT_COUNT = new Integer(Integer.MAX_VALUE);
    private Integer maxResultCount;
    private String sMaxResultCount;
    private _Boolean cancel;

    private XDSQueryTokenElement queryToken;
    /**
     * Counts every query-token child seen, while queryToken keeps only the first one.
     */
    private int noOfTokens;
 
    XDSQueryExElement(Element query, DocumentImpl myDocument) throws XDSParseException 
    {
        super(query, myDocument);
        noOfTokens = 0;
        maxResultCount = UNLIMITED_RESULTS;
        parseAttributes();
        validate();
    }
    
    XDSQueryExElement(DocumentImpl myDocument, Element myParentElement)
    {
        super(myDocument, myParentElement, "query-ex");
    }
    
    private void validate() throws XDSParseException
    {
        if (document.validate) 
        {
            // Checks stop at the first failure, so two query-token children give DuplicateElement
            // even when max-result-count is also bad. A value such as 0 or -3 parses but fails the
            // less-than-one check.
            if (noOfTokens > 1)
                throw new XDSParseException(Errors.DuplicateElement("query-token"));
                
            else if (maxResultCount == ILLEGAL_RESULT_COUNT) 
                throw new XDSParseException(Errors.BadAttributeValue("max-result-count", sMaxResultCount));
                
            else if (maxResultCount.intValue() < 1)
                throw new XDSParseException(Errors.BadAttributeValue("max-result-count", sMaxResultCount));
                
            else if (cancel.equals(_Boolean.ILLEGAL))
                throw new XDSParseException(Errors.BadBooleanType(cancel.toString()));
        }
    }

	public boolean isIdentity() 
    {
		Lib.CheckContext(document.context, 0);
		return false;
	}
	
    private void parseAttributes() throws XDSParseException
    {
        sMaxResultCount = attributeValueGet("max-result-count");
        if (sMaxResultCount == null)
            maxResultCount = UNLIMITED_RESULTS;
        else
        {
            try
            {
                // Surrounding blanks are trimmed, so " 25 " gives 25. Non-numeric text makes the
                // constructor throw NumberFormatException, a subclass of IllegalArgumentException,
                // and the sentinel is stored instead.
                maxResultCount = new Integer(sMaxResultCount.trim());
            }
            catch (IllegalArgumentException iae)
            {
                maxResultCount = ILLEGAL_RESULT_COUNT;
            }
        }
                
        // An absent cancel attribute falls back to FALSE, and validate rejects a result equal to
        // _Boolean.ILLEGAL.
        cancel = _Boolean.getBoolean(attributeValueGet("cancel"), _Boolean.FALSE);
    }

    protected ElementImpl parseChildElement(Element childElement, String tagName, int position, int noOfElements) throws XDSParseException
    {
        ElementImpl child = null;
        if ("query-token".equals(tagName)) 
        {
            setQueryToken(new XDSQueryTokenElement(childElement, document));
            child = queryToken;
        }
        else
            child = super.parseChildElement(childElement, tagName, position, noOfElements);

        return child;
    }
    
    private void setQueryToken(XDSQueryTokenElement someToken)
    {
        if (queryToken == null)
            queryToken = someToken;
            
        noOfTokens++;
    }
    
    public int getMaxResultCount() 
    {
		Lib.CheckContext(document.context, 0);
        return maxResultCount.intValue();
    }

    public boolean getCancel() 
    {
		Lib.CheckContext(document.context, 0);
        return cancel.toPrimitive();
    }

    public boolean isCancelled() 
    {
		Lib.CheckContext(document.context, 0);
        return cancel.toPrimitive();
    }

    public boolean containsQueryToken() 
    {
		Lib.CheckContext(document.context, 0);
        return queryToken != null;
    }
    
    public XDSQueryTokenElement extractQueryToken() 
    {
		Lib.CheckContext(document.context, 0);
		return queryToken;
    }
	
	public String extractQueryTokenText()
	{
		return Lib.TextParent_extractText(this, queryToken);	
	}
    
    public boolean hasUnlimitedResults() 
    {
		Lib.CheckContext(document.context, 0);
        return UNLIMITED_RESULTS.equals(maxResultCount);
    }

    public boolean hasLimitedResults() 
    {
		Lib.CheckContext(document.context, 0);
        return !hasUnlimitedResults();
    }

    /**
     * A query counts as initial when it carries no query token and as subsequent when it does, so
     * the two methods always return opposite values.
     */
    public boolean isInitialQuery() 
    {
		Lib.CheckContext(document.context, 0);
        return queryToken == null;
    }

    public boolean isSubsequentQuery() 
    {
		Lib.CheckContext(document.context, 0);
    	return queryToken != null;
    }

    /**
     * True only when hasEntryScope is false and maxResultCount differs from UNLIMITED_RESULTS.
     */
    public boolean isExtended() 
    {
		Lib.CheckContext(document.context, 0);
        return !hasEntryScope() && !hasUnlimitedResults();
    }

    public List childElements() 
    {
        return super.childElements();
    }

    /**
     * Writes only the DOM attribute; the cancel field parsed at construction keeps its old value,
     * so getCancel does not see this change.
     */
    public void setCancel(boolean cancel) 
    {
        attributeValueSet("cancel", DTD.GetStringValue(cancel));
    }

    /**
     * Writes only the attribute, so getMaxResultCount and hasUnlimitedResults still report the
     * value parsed earlier.
     */
    public void setMaxResultCount(int someCount) 
    {
        attributeValueSet("max-result-count", String.valueOf(someCount));
    }

    public XDSQueryTokenElement appendQueryTokenElement(String someToken) 
    {
		return Lib.QueryTokenParent_appendQueryTokenElement(document, element, someToken);  
    }    
}
