package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.XDSCommandResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSStatusElement;
import com.novell.nds.dirxml.vrtest.VRTestAPI;
import com.novell.nds.dirxml.vrtest.VRTestAttributeList;
import com.novell.nds.dirxml.vrtest.VRTestAttributeSchema;
import com.novell.nds.dirxml.vrtest.VRTestClassSchema;
import com.novell.nds.dirxml.vrtest.VRTestConstants;
import com.novell.nds.dirxml.vrtest.VRTestEvent;
import com.novell.nds.dirxml.vrtest.VRTestException;
import com.novell.nds.dirxml.vrtest.VRTestSchema;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 *  This wrapper class is the object that is used by the driver to gain
 *  access to the vrtest driver API.
 *
 *  It also provides a place for cacheing information about the vrtest driver.
 */

class VRTestAPIWrapper
implements VRTestConstants
{
	/**
	 *  Client ID of the current session, used to detect loopback events.
	 */

	private int id;

	/**
	 * Connection target kept so that resetConnection can reopen the same session.
	 */
	private int port;
	private String host;

	private boolean connected= false;

	/**
	 * Starts bad so that the first connect opens a session. Any I/O failure sets it again to force
	 * a reopen or reset.
	 */
	private boolean bad= true;

	/**
	 * The same object as the API's own connect mutex, shared so that callers lock what the API
	 * locks.
	 */
	final public Object connectMutex;
	/**
	 *  This boolean controls whether events are returned to the Driver if the
	 *  clientID of the event is this VRTestAPI. If loopBack is true the event
	 *  is returned.
	 */
	private boolean loopBack;

	private VRTestSchema schema;

	private VRTestAPI api;

	private VRTestRootObject root;

	private XmlQueryProcessor queryProcessor;

	/**
	 *  This reusable XDSCommandResultDocument contains the
	 *  warning sent when an event has no association.
	 */
	private XDSCommandResultDocument	associationDoc;


	////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////

	VRTestAPIWrapper (
				String hostValue,
				int portValue)		// Port value.
	{
		host= hostValue;
		port= portValue;

		api=  new VRTestAPI();
		root= new VRTestRootObject();
		loopBack= false;

		connectMutex= api.connectMutex;

        // Built once and reused for every event that lacks an association.
        associationDoc= new XDSCommandResultDocument();
        XDSStatusElement	status=
		                        associationDoc.appendStatusElement();
		status.setLevel(StatusLevel.WARNING);
		status.appendText(Errors.NO_ASSOCIATION);
	}

	////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////

	/**
	 *  Returns a boolean which indicates whether the driver has successfully
	 *  connected to the vrtest driver.
	 *  <p>
	 *  @return		Connection status.
	 */

	boolean connected()
	{
		return(connected);
	}

	boolean badConnection()
	{
		return(bad);
	}
	/**
	 *  Sets the XmlQueryProcessor object for this vrtest driver. Used for
	 *  the notification thread to send warning commands back to the
	 *  driver.
	 *  <p>
	 *  @param		aProcessor		The XmlQueryProcessor object.
	 */

	void setQueryProcessor(
				XmlQueryProcessor	aProcessor)
	throws VRTestException
	{
		queryProcessor=aProcessor;
	}

	/**
	 *  Allows the vrtest driver to test the returning of events where
	 *  the clientId is the same as the driver that recieved the event.
	 *  <p>
	 *  @param		allowLoopBack		boolean that if true, allows events
	 *                                  whose clientId is the same as this
	 *                                  driver to be returned.
	 */
	public void setLoopBack(boolean allowLoopBack)
	{
		loopBack=allowLoopBack;
	}

	/**
	 *  Create an object in VRTest.
	 *  <p>
	 *  @param		className		The name of the class of the object
	 *                              to create.
	 *
	 *  @param		attributes		The add attributes of the object
	 *                              to create
	 */

	public VRTestObject createObject(
					String 					className,
					VRTestAddAttributes		attributes)
	throws VRTestException, IOException
	{
		// Sanity Checks
		if (attributes == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("attributes"));
		}

	    // Create an object.
		long handle= api.create
					(	className,                    // Class name
						attributes.getList()
					);

		// Get the attributes.
		VRTestObject	object=
							new VRTestObject (
												handle,
												null,
												className,
												this
											 );

		// Creation must yield an association, or the new object could not be linked back.
		if (object.extractAssociationText() == null)
		{
			throw new VRTestException(Errors.NO_ASSOCIATION);
		}

		return object;
	}
	/**
	 *  Delete an object in VRTest.
	 *  <p>
	 *  @param		association		The association of the object to delete.
	 *
	 *  @param		className		The class name of the object, or null
	 *                              if it is not known.
	 */

	public void deleteObject(
					String 					association,
					String					className)
	throws VRTestException,IOException
	{
		VRTestObject	object=
							getObjectByAssociation(association,className);

		if (object == null)
		{
			return;
		}

		api.deleteByHandle(object.getHandle());
	}
	/**
	 *  Check whether an object is the root object.
	 *  <p>
	 *  @param		object		is the VRTestObject to see
	 *                          if it is the root object.
	 *
	 *  @return		boolean indicating whether the object is
	 *              the root object or not.
	 */

	public boolean isRootObject(VRTestObject object)
	{
		return(root == object);
	}
	/**
	 *  Get the root vrtest object.
	 *
	 *  @return		The root object.
	 */

	public VRTestRootObject getRootObject()
	{
		return(root);
	}
	/**
	 *  Return a List of matching vrtest objects.
	 *  <p>
	 *  @param		className		The class name to search.
	 *
	 *  @param		attrFilter		The search attributes used to filter
	 *                              the result set.
	 *
	 *  @return     List            List of all objects that match className
	 *                              and filter.
	 */
	public List getMatchingObjects(
					String 					className,
					VRTestAttributeFilter	attrFilter)
	throws VRTestException, IOException
	{
		// No search attributes: search with a null list.
		VRTestAttributeList attributes;
		// An identity check on the shared constant: only NO_ATTRIBUTES searches with a null list,
		// meaning unfiltered.
		if (attrFilter == VRTestAttributeFilter.NO_ATTRIBUTES)
		{
			attributes=null;
		}
		else
		{
			attributes= attrFilter.getList();
		}

		// Create the list that will be returned.
		List objects = new LinkedList();

		// Search for objects.
		try
		{
			// findFirst and findNext share cursor state in the API, so the whole iteration holds
			// findMutex.
			synchronized(api.findMutex)
			{
				// A handle of 0 ends the search.
				for (long handle= api.findFirst(className,attributes);
					 handle != 0;
					 handle= api.findNext())
				{
					VRTestObject object = new VRTestObject (
												handle,
												null,
												className,
												this
				);

					objects.add(object);
				}
			}
		}
		catch(java.io.IOException io)
		{
			bad=true;
			throw io;
		}
		return(objects);
	}
	/**
	 *  Modify an object in VRTest.
	 *
	 *  @param		object			The object to modify.
	 *
	 *  @param		attributes		The modify attributes of the object
	 *                              to modify.
	 */

	public void modifyObject(
				VRTestObject				object,
				VRTestModifyAttributes 		attributes)
	throws VRTestException, IOException
	{
		if (object == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("object"));
		}

		if (attributes == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("attributes"));
		}

		// Modify the object.
		try
		{
	    	api.modifyByHandle
	    	(	object.getHandle(),
    			attributes.getList()
    		);
		}
		catch(java.io.IOException io)
		{
			bad=true;
			throw io;
		}

		// Invalidate the attribute cache.
		object.resetAttributes();
	}
	/**
	 *  Wait for a VRTest notification.
	 *
	 *  @param		processor		CommandProcessor object used to send
	 *                              the warning document for events
	 *                              without an association.
	 *  @param		trace			Current driver tracer object.
	 *
	 *  @return     VRTestNotification
	 */
	public VRTestNotification waitForNotification(
							XmlCommandProcessor		processor,
							Trace                   trace)
	throws VRTestException, IOException
	{
		if (processor == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("processor"));
		}

		// The received event.
		VRTestEvent	event=null;

		// The VRTestObject for the event.
		VRTestModifiedObject object=null;

		// Wait until a usable event arrives; I/O errors mark the
		// connection as bad and are rethrown.
		try
		{

			// Loops until an event passes both checks: it is not a loopback, and it yields an
			// association.
			while(event == null)
			{
				// Wait for notification.
				event = api.waitForEvent();

				// Determine if this is loopback and possibly ignore.
				if (isLoopBack(event.getID()))
				{
					trace.trace("Loopback event.");
					event=null;
					continue;
				}
			
				// Create the VRTestObject
				object=
				new VRTestModifiedObject (
							event.getHandle(),	// The handle to the object.
							null,				// The object name.
							event.getClassName(),	// The object class.
							event.getAttributes(),	// Modified attributes.
							this				// The framework API wrapper.
						);

				// Make sure the created object has a valid association.
				if (object.extractAssociationText() == null)
				{
					// The object has no association, so send a warning
					// and skip it.
					processor.execute(associationDoc.toXML(),queryProcessor);
					// try again
					event=null;
				}
 			}
		}
		catch(java.io.IOException io)
		{
			bad=true;
			throw io;
		}

	    return(new VRTestNotification(event.getType(),object));
	}
	/**
	 *  Get the schema for the VRTest driver.
	 *  <p>
	 *  @return     VRTestSchema object.
	 */
	public VRTestSchema getSchema()
	{
		return schema;
	}
	/**
	 *  Open a connection to the VRTest driver.
	 *  <p>
	 */

	public void openConnection()
	throws VRTestException,IOException
	{
		// Opening an open connection does nothing, so resetConnection must close first.
		if (!connected)
		{
			// Start a new session.
			api.startSession(
   				host,
	   			port
		   		);

			// Cache the clientID for quick loopback identification.
			id=api.getClientID();

			// Initialize the schema object.
			schema= api.getSchema();

			// Cleared only after the session, client ID and schema all succeed. An exception
			// leaves the connection marked bad.
			bad=false;

			connected= true;
		}
	}
	/**
	 *  Close a connection to the VRTest driver.
	 *  <p>
	 */

	public void closeConnection()
	{
		// The flags are set before endSession, so the wrapper is marked closed even if endSession
		// throws.
		connected= false;

		// Set the VRTestAPIWrapper to bad.
		bad=true;

	    api.endSession();
	}
	/**
	 *  Reset a connection to the VRTest driver.
	 *  <p>
	 */
	public void resetConnection()
	throws VRTestException,IOException
	{
	    closeConnection();

		openConnection();
	}
	/**
	 *  Get an object based on its association.
	 *  <p>
	 *  @param		association		The object association.
	 *  @param		className		The object class name or null if it
	 *								is not yet known.
	 *  @return     VRTestObject    or null if the object was not found.
	 */
	public VRTestObject getObjectByAssociation(
							String association,
							String className)
	throws VRTestException, IOException
	{
		if (association == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("association"));
		}

		// Check for root object.
		if (root.hasAssociation(association))
		{
			return (root);
		}

		// Search for the object by its unique id.
		VRTestAttributeFilter	filter=
									new VRTestAttributeFilter ();

		// Associations are the VRTest "Unique Id" attribute values.
		filter.addAttribute("Unique Id",association);

		try
		{
			return(findObject(className,filter));
		}
		catch(java.io.IOException io)
		{
			bad=true;
			throw io;
		}
	}

	/**
	 * With no class name, classes are tried in schema order and the first match fixes the class.
	 * Otherwise only the given class is searched.
	 */
	private VRTestObject findObject(String className,VRTestAttributeFilter filter)
	throws VRTestException, IOException
	{
		long handle= 0;

		if (className == null)
		{
			// Iterate through the classes until a match is found.
			ListIterator	c=schema.getClassSchemas().listIterator();

			while (c.hasNext())
			{
				// Try to retrieve this object.
				VRTestClassSchema		classSchema=
			                            (VRTestClassSchema) c.next();

				synchronized(api.findMutex)
				{
					handle=
						api.findFirst(classSchema.toString(),
										 filter.getList());
				}

				if (handle != 0)
				{
				    className=classSchema.toString();
					break;
				}
			}
		}
		else
		{
			synchronized(api.findMutex)
			{
				handle= api.findFirst(
					className,
					filter.getList());
			}
		}

		// The object was not there.
		if (handle == 0)
		{
			return(null);
		}
		else
		{
			return(new VRTestObject (
					handle,					// The handle to the object.
					null,					// The object name.
					className,				// The object class.
					this					// The framework API wrapper.
				));
		}
	}

	/**
	 *  Get an object based on its DN.
	 *  <p>
	 *  @param		dn				The object DN.
	 *
	 *  @return     VRTestObject    or null if the object was not found.
	 */

	public VRTestObject getObjectByDN(String dn)
	throws VRTestException, IOException
	{
		// The root DN maps to the cached root without parsing.
		if (root.hasDN(dn))
		{
			return (root);
		}

	    VRTestDNParser	parser=
	                        new VRTestDNParser(
	                                dn,
	                                VRTestDNType.VRTEST);

		try
		{
			return(
				getObjectByNameANDPath(
					parser.getObjectName(),
					parser.getObjectPath()));
		}
		catch(java.io.IOException io)
		{
			bad=true;
			throw io;
		}
	}

	VRTestObject getObjectByNameANDPath(
							String	name,
							String	path)
	throws VRTestException, IOException
	{
		if (name == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("name"));
		}

		if (path == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("path"));
		}

		try
		{
			return (findObject(name,path));
		}
		catch(java.io.IOException io)
		{
			bad=true;
			throw io;
		}
	}

	private VRTestObject findObject(String name,String path)
	throws VRTestException, IOException
	{
		// Iterate through the classes until a match is found.
		ListIterator	c=
			schema.getClassSchemas().listIterator();

		long			handle= 0;

		VRTestAttributeFilter	filter=
									new VRTestAttributeFilter ();

		VRTestClassSchema		classSchema=null;

		String					namingAttributeName=null;

		while (c.hasNext())
		{
			// Try to retrieve this object.
			classSchema= (VRTestClassSchema) c.next();

			VRTestAttributeSchema namingAttributeSchema= classSchema.getNamingAttributeSchema();

			namingAttributeName= namingAttributeSchema.getName();

			// The filter is refilled for each class because the naming attribute differs per
			// class. clear() runs only after a miss, so the entries stay in place on a match.
			filter.addAttribute("Object Path",path);

			filter.addAttribute(namingAttributeName,name);

			synchronized(api.findMutex)
			{
				handle=
					api.findFirst(classSchema.getName(),
									 filter.getList());
			}

			if (handle != 0)
			{
				break;
			}
			filter.clear();
		}

		if (handle == 0)
		{
			return(null);
		}

		return(new VRTestObject (
				handle,					// The handle to the object.
				name,					// The object name.
				classSchema.getName(),	// The object class.
				this					// The framework API wrapper.
			));
	}

	/*
	 * Get the attributes for a a VRTest object.
	 * <p>
	 * @param     handle      VRTestHandle to object to lookup attributes.
	 *
	 * @return VRTestAttributeList     The requested attributes.
	 */

	VRTestAttributeList getAttributes(long handle)
	throws VRTestException, IOException
	{
		return(api.getAttributesByHandle(handle));
	}

	////////////////////////////////////////////////////////////////////////
	// Private Methods
	////////////////////////////////////////////////////////////////////////

	// Test if an event is a loopback.
	private boolean isLoopBack(long eventID)
	{
		// Returns false whenever loopBack is enabled, so loopback events pass through.
		return (!loopBack && (id == eventID));
	}
}
