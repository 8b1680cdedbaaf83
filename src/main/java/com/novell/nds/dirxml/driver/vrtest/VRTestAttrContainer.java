package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAttributeList;

import java.util.List;

/**
 * This class is used by VRTestAPIWrapper as a container for
 * attributes.
 *
 */
abstract class VRTestAttrContainer
{

	////////////////////////////////////////////////////////////
	// Properties
	////////////////////////////////////////////////////////////

	/**
	 * Attributes. 
	 */

	protected VRTestAttributeList	attributes;

	////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////
	
	protected VRTestAttrContainer()
	{
		// Each container owns a fresh list. getList hands back that same list to the API, not a
		// copy.
		attributes= new VRTestAttributeList();
	}
		
	////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////

	boolean isEmpty()
	{
		return(attributes.isEmpty());
	}

	/**
	 * The plain attribute view, without the per-value actions.
	 */
	List attributes()
	{
		return(attributes.attributes());
	}

	/**
	 * A lower level access to get the attributes
	 *  with operators if needed.
	 *
	 * @return		The list of attributes with operators.
	 */

	VRTestAttributeList getList()
	{
		// Callers that change the returned list change this container.
		return(attributes);
	}
}
