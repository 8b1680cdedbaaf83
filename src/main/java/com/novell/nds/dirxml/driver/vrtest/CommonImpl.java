/*
 * Base class for driver parts that share a VRTestAPIWrapper, a Trace and driver settings. It
 * builds result and command documents tagged with product and contact source info. It opens or
 * resets the wrapper's connection under the wrapper's connect mutex. It answers XDS queries in
 * order: resolve a base object, build read and search attribute filters, fetch matching objects
 * class by class, then append an instance element for each kept object. setAPI and setTrace must
 * run before connect, disconnect or queryHandler, since those use api and trace without a null
 * check (disconnect checks only api).
 */
package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.xds.QueryResultDocument;
import com.novell.nds.dirxml.driver.xds.StateParent;
import com.novell.nds.dirxml.driver.xds.ValueElementsParent;
import com.novell.nds.dirxml.driver.xds.WriteableDocument;
import com.novell.nds.dirxml.driver.xds.XDSAttrElement;
import com.novell.nds.dirxml.driver.xds.XDSCommandDocument;
import com.novell.nds.dirxml.driver.xds.XDSInstanceElement;
import com.novell.nds.dirxml.driver.xds.XDSProductElement;
import com.novell.nds.dirxml.driver.xds.XDSQueryElement;
import com.novell.nds.dirxml.driver.xds.XDSReadAttrElement;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSSearchAttrElement;
import com.novell.nds.dirxml.driver.xds.XDSSearchClassElement;
import com.novell.nds.dirxml.driver.xds.XDSSourceElement;
import com.novell.nds.dirxml.driver.xds.XDSValueElement;
import com.novell.nds.dirxml.vrtest.VRTestAttribute;
import com.novell.nds.dirxml.vrtest.VRTestException;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Common base implementation for the driver.
 */

public abstract class CommonImpl implements Constants
{
	// Public Class Constants
	
	public static final String PRODUCT_NAME= "VRTest DirXML Driver";

	/**
	 * Written as the contact element text of each source element.
	 */
	public static final String COMPANY_NAME= "Novell, Inc.";
	/**
	 * Written as the product element's version attribute.
	 */
	public static final String VERSION= "1.1";

	// Class Constants
	
	protected static final String	TRACE_ID= "VRTest Driver";
	protected static final String	DEFAULT_COUNT= "0";
	protected static final int		COUNT_INCREMENT= 1;

	/**
	 * Names of the child elements that appendStateInfo adds under a state element.
	 */
	protected static final String	TAG_TIME_STAMP= "time-stamp";
	protected static final String	TAG_RUN_COUNT= "run-count";

	// Driver parameters.

	protected Map	driverParams= null;

	/**
	 * Stays null until setDriverRDN; appendSourceInfo reads this field directly, without the
	 * TRACE_ID fallback of getDriverRDN.
	 */
	protected String driverRDN=null;
	
	// Trace support.

	protected Trace	trace= null;

	// Run count.

	private long	runCount= -1;

	////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////

	protected CommonImpl()
	{
		driverParams= null;

		// Same value as the field initializer; -1 means setRunCount has not run, and
		// appendStateInfo would then write -1.
		runCount= -1;
	}


	////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////

	///////////////////////////
	// Protected Methods
	///////////////////////////

	protected void setDriverParams(Map params)
	{
		// Keeps the caller's map reference as given.
		driverParams= params;
	}
	
	Map getDriverParams()
	{
		return(driverParams);
	}
	
	protected void setDriverRDN(String name)
	{
		driverRDN = name;
	}
	
	protected String getDriverRDN()
	{
		return (driverRDN == null? TRACE_ID : driverRDN);
	}

	protected void setTrace(String	objectName)
	{
		// With an RDN of MyDriver and objectName Publisher the id is MyDriver\Publisher; a null
		// objectName gives just MyDriver, and with no RDN set the base is TRACE_ID.
		String id= ((objectName == null) ? getDriverRDN() : getDriverRDN() + "\\" + objectName);

		trace= new Trace(id);
	}


	protected void setRunCount(long	runCount)
	{
		// The parameter shadows the field and is pre-incremented, so the stored count is one more
		// than passed: setRunCount(4) stores 5, and setRunCount(-1) stores 0.
		this.runCount= ++runCount;
	}


	protected  long	getRunCount()
	{
		return(runCount);
	}


	protected void setAPI(VRTestAPIWrapper	someAPI)
	{
		// The stored wrapper is what connect, disconnect, queryHandler and the lookup helpers all
		// call through.
		Lib.CheckParam(someAPI, "someAPI");

		api= someAPI;
	}


	protected VRTestAPIWrapper getAPI()
	{
		return(api);
	}


	protected void appendSourceInfo(WriteableDocument doc)
	{
		// A null document is ignored, so newResultDoc and newCommandDoc work the same whatever
		// document they pass.
		if (doc != null)
		{
			XDSSourceElement	source=
									doc.appendSourceElement();

			XDSProductElement	productElement=
									source.appendProductElement();

			productElement.setBuild(Build.STAMP);

			productElement.setInstance(driverRDN);

			productElement.setVersion(VERSION);

			productElement.appendText(PRODUCT_NAME);

			source.appendContactElement(
						COMPANY_NAME);
		}
	}


	protected XDSResultDocument	newResultDoc()
	{
		// Every result document leaves here already carrying its source element.
		XDSResultDocument	resultDoc=
								new XDSResultDocument();

		appendSourceInfo(resultDoc);

		return (resultDoc);
	}


	protected XDSCommandDocument	newCommandDoc()
	{
		XDSCommandDocument	commandDoc=
								new XDSCommandDocument();

		appendSourceInfo(commandDoc);

		return (commandDoc);
	}


	protected void connect()
	throws IOException, VRTestException
	{
		trace.trace("connect", 1);

		// Nothing happens while this object's own connected flag is set.
		if (!connected)
		{
			// The mutex is the underlying API's connectMutex, so other holders of the same wrapper
			// cannot open or reset at the same time.
			synchronized(api.connectMutex)
			{
				// The wrapper marks itself bad after any IOException in its calls and on close,
				// and clears the mark only after a successful open.
				if (api.badConnection())
				{
					// A wrapper still flagged connected but bad is closed and reopened; one never
					// connected is just opened.
					if (api.connected())
					{
						api.resetConnection();
					}
					else
					{
						api.openConnection();
					}
				}
			}
		}
	}


	protected void disconnect()
	{
		trace.trace("disconnect", 1);

		// Cleared before closing, so getConnectHeader reports "Unable to connect." from then on.
		connected= false;

		// api may still be null here if setAPI never ran.
		if (api != null)
		{
			synchronized(api.connectMutex)
			{
				api.closeConnection();
			}
	    }
	}

	protected String getConnectHeader()
	{
		// The header is chosen only by this object's connected flag.
		return (connected? "Lost connection.": "Unable to connect.");
	}


	protected void queryHandler(
						XDSQueryElement			query,
						QueryResultDocument		result)
	throws VRTestException, IOException
	{
		trace.trace("queryHandler", 1);

		if (query == null)
		{
			return;
		}

		// Null when the association or DN names no object, and then the result gets no instance
		// elements.
		VRTestObject baseObject= getBaseObject(query,result);
		if (baseObject == null)
		{
			return;
		}

		// Built before the scope check because both branches need it.
		VRTestAttributeFilter	readAttributes=getReadAttributeFilter(query);

		// Query.
		if (query.hasEntryScope())
		{
			// An entry query on the root object returns nothing.
			if (api.isRootObject(baseObject))
			{
				return;
			}
			appendInstanceElement(result,baseObject,readAttributes);
		}
		else
		{
			List searchClassNames = getSearchClasses(query);
			VRTestAttributeFilter searchAttributes=
				getSearchAttributeFilter(query);

			// Only a hierarchical schema applies the base object and scope; otherwise every object
			// matching the classes and search filter is returned.
			if (api.getSchema().isHierarchical())
			{
				// Every scope other than subordinates is treated here as subtree.
				if (query.hasSubordinatesScope())
				{
					subordinateObjectsToXDS(result,baseObject,searchClassNames,searchAttributes,readAttributes);
				}
				else
				{
					subtreeObjectsToXDS(result,baseObject,searchClassNames,searchAttributes,readAttributes);
				}
			}
			else
			{
				objectsToXDS(result,searchClassNames,searchAttributes,readAttributes);
			}
		}
	}

	/**
	 * An association takes precedence over the destination DN; with neither the root object is the
	 * base. The null class name lets the wrapper try each schema class in turn.
	 */
	private VRTestObject getBaseObject(XDSQueryElement query,QueryResultDocument result)
	throws VRTestException, IOException
	{
		// Determine the query base object.
		String association= query.extractAssociationText();
		if (association != null)
		{
			VRTestObject	baseObject=
								api.getObjectByAssociation(association, null);
			return(baseObject);
		}
		else
		{
			String	dn=
					query.getDestDN();

			if (dn != null)
			{
			    return(api.getObjectByDN(dn));
			}
			else
			{
			    return(api.getRootObject());
			}
		}
	}

	/**
	 * No read requested gives NO_ATTRIBUTES; a read with no read-attr elements gives
	 * ALL_ATTRIBUTES; otherwise the filter holds only the named attributes.
	 */
	private VRTestAttributeFilter getReadAttributeFilter(XDSQueryElement query)
	throws VRTestException
	{
		// Read attributes.
		if (query.shouldReadAttributes())
		{
			VRTestAttributeFilter readFilter;
			if (query.containsReadAttrElements())
			{
				readFilter=new VRTestAttributeFilter();
			    ListIterator	readAttrs=
			    					query.extractReadAttrElements().listIterator();

			    while (readAttrs.hasNext())
			    {
			    	XDSReadAttrElement	readAttr= (XDSReadAttrElement) readAttrs.next();

					String				attrName= readAttr.getAttrName();
			
					readFilter.addAttribute(attrName);
			    }
			}
			else
			{
			    readFilter=VRTestAttributeFilter.ALL_ATTRIBUTES;
			}
			return(readFilter);
		}
		return(VRTestAttributeFilter.NO_ATTRIBUTES);
	}


	/**
	 * Without search-class elements every class schema of the connected schema is searched; these
	 * are schema objects, not strings, and callers turn both kinds into names with toString.
	 */
	private List getSearchClasses(XDSQueryElement query)
	{
		// Search filter.
	    if (query.containsSearchClassElements())
	    {
			// Search classes, by name.
			List names= new LinkedList();
			ListIterator s= query.extractSearchClassElements().listIterator();
			while (s.hasNext())
			{
				names.add(((XDSSearchClassElement) s.next()).getClassName());
			}
		    return(names);
	    }
	    else
	    {
	    	return (api.getSchema().getClassSchemas());
	    }
	}

	/**
	 * Each value of each search-attr element becomes one name and value pair, so a search-attr
	 * with two values adds two pairs. With no search-attr elements NO_ATTRIBUTES is returned,
	 * which the wrapper turns into a null search list.
	 */
	private VRTestAttributeFilter getSearchAttributeFilter(XDSQueryElement query)
	throws VRTestException
	{
	    if (query.containsSearchAttrElements())
	    {
		    List	searchAttrs=query.extractSearchAttrElements();
		    ListIterator	l=searchAttrs.listIterator();
		    VRTestAttributeFilter searchFilter=new VRTestAttributeFilter();
		    while (l.hasNext())
		    {
		    	XDSSearchAttrElement	searchAttr=
		    		(XDSSearchAttrElement) l.next();

				String				attrName= searchAttr.getAttrName();
				
				ToVRTestAttributes(
						searchFilter,
						searchAttr,
						attrName);
		    }
		    return(searchFilter);
	    }
		else
		{
	    	return(VRTestAttributeFilter.NO_ATTRIBUTES);
	    }
	}

	private void objectsToXDS(
					QueryResultDocument result,
					List searchClasses,
					VRTestAttributeFilter searchAttributes,
					VRTestAttributeFilter readAttributes)
	throws VRTestException,IOException
	{
		// One search per class name; results are appended in class order, then in the order the
		// wrapper returns them.
		ListIterator sc= searchClasses.listIterator();
		while(sc.hasNext())
		{
			Object searchClass= sc.next();
			
			List objects = api.getMatchingObjects(searchClass.toString(),
					                              searchAttributes);
			
			ListIterator o = objects.listIterator();
			
			// Add all the objects
			while(o.hasNext())
			{
				VRTestObject object = (VRTestObject)o.next();
				
				appendInstanceElement(
					result,
					object,
					readAttributes);
			}
		}
	}
	
	/**
	 * Fetches all matches of each class, then keeps only objects for which the base object's
	 * isSubordinate returns true.
	 */
	private void subordinateObjectsToXDS(
					QueryResultDocument result,
					VRTestObject baseObject,
					List searchClasses,
					VRTestAttributeFilter searchAttributes,
					VRTestAttributeFilter readAttributes)
	throws VRTestException,IOException
	{
		ListIterator sc= searchClasses.listIterator();
		while(sc.hasNext())
		{
			Object searchClass= sc.next();
			
			List objects = api.getMatchingObjects(searchClass.toString(),
												  searchAttributes);
			
			ListIterator o = objects.listIterator();
			
			// Add all the objects
			while(o.hasNext())
			{
				VRTestObject object = (VRTestObject)o.next();

				if (baseObject.isSubordinate(object))
				{
					appendInstanceElement(
						result,
						object,
						readAttributes);
				}
			}
		}
	}
	
	/**
	 * Same pattern as the subordinates case, but keeps objects for which the base object's
	 * inSubtree returns true.
	 */
	private void subtreeObjectsToXDS(
					QueryResultDocument result,
					VRTestObject baseObject,
					List searchClasses,
					VRTestAttributeFilter searchAttributes,
					VRTestAttributeFilter readAttributes)
	throws VRTestException,IOException
	{
		ListIterator sc= searchClasses.listIterator();
		while(sc.hasNext())
		{
			Object searchClass= sc.next();
			
			List objects = api.getMatchingObjects(searchClass.toString(),
												  searchAttributes);
			
			ListIterator o = objects.listIterator();
			
			// Add all the objects
			while(o.hasNext())
			{
				VRTestObject object = (VRTestObject)o.next();
				
				if (baseObject.inSubtree(object))
				{
					appendInstanceElement(
						result,
						object,
						readAttributes);
				}
			}
		}
	}
	
	/**
	 * Each instance gets class name, source DN and association, then the attributes that the
	 * object returns for the read filter.
	 */
	private void appendInstanceElement(
				QueryResultDocument result,
				VRTestObject object,
				VRTestAttributeFilter readAttributes)
	throws VRTestException,IOException
	{
		XDSInstanceElement instance= result.appendInstanceElement();

		instance.setClassName(object.getClassName());

		instance.setSrcDN(object.getDN());

		instance.appendAssociationElement(object.extractAssociationText());

		// Callers in this class always pass a filter, NO_ATTRIBUTES included, so this branch
		// always runs for them.
		if (readAttributes != null)
		{
			appendAttrElements(
				instance,
				object.getAttributes(readAttributes));
		}
	}
	
	private void appendAttrElements(XDSInstanceElement instance,
									List attributes)
	{
		// One attr element per listed attribute, each holding a single value element from
		// getValue.
		ListIterator a = attributes.listIterator();
		while(a.hasNext())
		{
			VRTestAttribute attribute = (VRTestAttribute)a.next();
			
			XDSAttrElement attr=instance.appendAttrElement();
			
			attr.setAttrName(attribute.getName());

			attr.appendValueElement(attribute.getValue());
		}
	}
	
	/**
	 * Adds one name and value pair to the container per value element; an element with no value
	 * elements adds nothing.
	 */
	protected static void ToVRTestAttributes(
			VRTestAddAttrContainer	attributes,
			ValueElementsParent		element,
			String					attributeName)
			throws VRTestException
	{
		//  Values
		ListIterator v= element.extractValueElements().listIterator();
		while (v.hasNext())
		{
			XDSValueElement	value=
			(XDSValueElement) v.next();

			attributes.addAttribute(
					attributeName,
					value.extractText());
		}
	}
	
	/**
	 * Writes a time-stamp with the current time and a run-count into the state element; this uses
	 * the DOM directly rather than XDS element helpers.
	 */
	void appendStateInfo(StateParent state)
	{
		Document doc= state.domDocument();
		Element  parent = state.domElement();

		Element child = doc.createElement(TAG_TIME_STAMP);
		Text text = doc.createTextNode(dateFormat.format(new Date()));
		child.appendChild(text);
		parent.appendChild(child);

		child = doc.createElement(TAG_RUN_COUNT);
		text = doc.createTextNode(String.valueOf(runCount));
		child.appendChild(text);
		parent.appendChild(child);
	}

	/**
	 * Default-locale date and time format for the time-stamp text.
	 */
	private DateFormat dateFormat= DateFormat.getDateTimeInstance();

	/**
	 * Set by setAPI; shared with the lookup and search helpers above.
	 */
	protected VRTestAPIWrapper api;

	/**
	 * Cleared by disconnect; read by connect and getConnectHeader.
	 */
	protected boolean connected= false;
}
