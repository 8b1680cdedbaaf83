package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAttribute;
import com.novell.nds.dirxml.vrtest.VRTestAttributeList;
import com.novell.nds.dirxml.vrtest.VRTestAttributeSchema;
import com.novell.nds.dirxml.vrtest.VRTestClassSchema;
import com.novell.nds.dirxml.vrtest.VRTestConstants;
import com.novell.nds.dirxml.vrtest.VRTestException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

class VRTestObject implements VRTestConstants, Constants
{
	private long								handle;
	private VRTestAPIWrapper						api;
	protected String							name;
	protected String							dn;
	protected String							path;
	protected String							association;
	protected String							className;
	protected boolean							hierarchical;
	protected VRTestClassSchema 					    	    	classSchema;
	protected VRTestAttributeList				                attributes;
	protected VRTestAttributeSchema			                    	namingAttributeSchema;
	protected LinkedList 					                    otherNames;	
	private static final int DN_LENGTH = 20;
	
	protected VRTestObject(String aName, String aPath, String aDN, String anAssociation)
	{
		name = aName;
		path = aPath;
		dn = aDN;
		association = anAssociation;
		attributes = VRTestAttributeList.EMPTY;
		className = null;
		classSchema = null;
		
		// This object has no handle or API, so name, path, DN and association must be supplied
		// here.
		handle = -1;
		api = null;
		
		hierarchical = true;
		
		otherNames = null;
		namingAttributeSchema = null;
	}
	
	VRTestObject(long aHandle, String aName, String aClassName, VRTestAPIWrapper anAPI)
	
		throws VRTestException
	{
		api = anAPI;
		className = aClassName;
		handle = aHandle;
		name = aName;
		attributes = VRTestAttributeList.EMPTY;
		
		dn = null;
		association = null;
		path = null;
		classSchema = null;
		
		hierarchical = api.getSchema().isHierarchical();
		
		otherNames = null;
		namingAttributeSchema = null;
	}
	
	VRTestClassSchema getClassSchema()
		throws VRTestException
	{
		if (classSchema == null)
		{
			classSchema = api.getSchema().getClassSchema(className);
			// A class name unknown to the schema is an error here, not a null result.
			if (classSchema == null)
				throw new VRTestException(Errors.noClassSchema(className));
		}
		return classSchema;
	}
	
	long getHandle()
	{
		return handle;
	}
	
	String getName()
		throws 	VRTestException
		, 		IOException
	{
		if (name == null)
			setNames();
		
		return name;
	}
	
	LinkedList getOtherNames()
		throws 	VRTestException
		, 		IOException
	{
		// Loading is keyed on name, not otherNames. After the names are set, a null here means
		// there were no extra values.
		if (name == null)
			setNames();
		
		return otherNames;
	}
	
	List getAttributes()
		throws 	VRTestException
		,		IOException
	{
		setAttributes();
		return attributes.attributes();
	}
	
	private void setAttributes()
		throws 	VRTestException
		,		IOException
	{
		// EMPTY is a sentinel compared by identity. Only this check triggers a fetch, and
		// resetAttributes sets it back to force a reload.
		if (attributes == VRTestAttributeList.EMPTY)
		{
			attributes = api.getAttributes(handle);
		}
	}
	
	private void setNames()
		throws 	VRTestException
		,		IOException
	{
		LinkedList namingAttribute;
		ListIterator iterator;
		
		setAttributes();
		
		//	get the naming attribute schema
		getNamingAttributeSchema();
		
		//	get the naming attribute
		namingAttribute = attributes.getAttribute(namingAttributeSchema);
		
		// With no naming attribute, name stays null, so getName and getOtherNames run this lookup
		// again on every call.
		if (namingAttribute != null)
		{
			if (namingAttributeSchema.isMultiValued())
			{
				// The first value becomes the name. The remaining values go into otherNames, which
				// stays null when there is only one value.
				name = ((VRTestAttribute)namingAttribute.getFirst()).getValue();
				// This removes from the list returned by getAttribute, so the value is taken out
				// of whatever that call returned.
				namingAttribute.removeFirst();
				iterator = namingAttribute.listIterator();
				while (iterator.hasNext())
				{
					if (otherNames == null)
					{
						otherNames = new LinkedList();
					}
					otherNames.add(((VRTestAttribute)iterator.next()).getValue());
				}
			}
			else
				name = ((VRTestAttribute)namingAttribute.getFirst()).getValue();
		}
	}
	
	String extractAssociationText()
		throws 	VRTestException
		,		IOException
	{
		VRTestAttribute attribute;
		
		if (association == null)
		{
			// The association falls back to the "Unique Id" attribute. It is cached only once a
			// value is found.
			attribute = getAttributeByName("Unique Id");			
			if (attribute != null)
			{
				this.association = attribute.getValue();
			}
		}
		
		return association;
	}
	
	VRTestAttribute getAttributeByName(String attributeName)
		throws 	VRTestException
		,		IOException
	{
		setAttributes();
		
		return attributes.getAttributeByName(attributeName);
	}
	
	String getClassName()
	{
		return className;
	}
	
	String getDN()
		throws 	VRTestException
		,		IOException
	{
		if (dn == null)
			setDN();
		
		return dn;
	}
	
	private void setDN()
		throws 	VRTestException
		,		IOException
	{
		StringBuffer dnBuffer;
		
		dnBuffer = new StringBuffer(DN_LENGTH);

		//	get path
		if (hierarchical)
		{
			getPath();
			// The DN stays null when the path or name is missing, so getDN tries again next time.
			// Path and name are joined with nothing between them.
			if (path == null)
				return;
			dnBuffer.append(path);
		}
		//	get name
		getName();
		if (name == null)
			return;
		dnBuffer.append(name);
		dn = dnBuffer.toString();		
	}       
	
	String getPath()
		throws 	VRTestException
		,		IOException
	{
		// Non-hierarchical objects never look up a path, and their DN is the name alone.
		if ((path == null) && (hierarchical))
		{
			setPath();
		}
		return path;
	}
	
	private void setPath()
		throws 	VRTestException
		,		IOException
	{
		VRTestAttribute aPath;
		
		setAttributes();
		
		aPath = attributes.getPath();
		if (aPath != null)
			path = aPath.getValue();
	}
	
	List getAttributes(VRTestAttributeFilter filter)
		throws 	VRTestException
		,		IOException
	{
		List filterAttributes;
		VRTestAttributeList filteredAttributes;
		VRTestAttributeSchema attributeSchema;
		LinkedList matches;
		VRTestAttribute filterAttribute;
		VRTestAttribute objectAttribute;
		ListIterator fa, ma;
		
		//	No attributes requested.
		if (filter == VRTestAttributeFilter.NO_ATTRIBUTES)
		{
		    return Collections.EMPTY_LIST;
		}
		
		setAttributes();
		
		//	All attributes pass through the filter unchanged.
		if (filter == VRTestAttributeFilter.ALL_ATTRIBUTES)
		{
		    return attributes.attributes();
		}
		
		//	We've got a filter list.
		getClassSchema();
		
		//	Filter the attributes.
		filteredAttributes = new VRTestAttributeList();
		filterAttributes = filter.attributes();
		filterAttribute = null;
		objectAttribute = null;
		
		fa = filterAttributes.listIterator();
		while (fa.hasNext())
		{
			filterAttribute = (VRTestAttribute)fa.next();
			// Filter names not in this object's class schema are skipped. Each matching attribute
			// adds all of its values.
			attributeSchema = classSchema.getAttributeSchema(filterAttribute.getName());
			
			if (attributeSchema != null)
			{
				matches = attributes.getAttribute(attributeSchema);
				if (matches != null)
				{
					ma = matches.listIterator();
					while (ma.hasNext())
					{
						objectAttribute = (VRTestAttribute)ma.next();
						filteredAttributes.addAttribute(objectAttribute);						
					}
				}
			}
		}
		
		return filteredAttributes.attributes();
	}
	
	VRTestAttributeSchema getNamingAttributeSchema()
		throws 	VRTestException
	{
		if (namingAttributeSchema == null)
		{
			namingAttributeSchema = getClassSchema().getNamingAttributeSchema();
		}
		return namingAttributeSchema;
	}
	
	void resetAttributes()
	{
		// Only the attribute cache is cleared. The cached name, path, DN and association stay as
		// they are.
		attributes = VRTestAttributeList.EMPTY;
	}
	
	/**
	 * Returns whether the specified object is an immediate subordinate of
	 * this object.
	 *
	 * @param object the object to test
	 * @return returns whether the specified object is a subordinate of this
	 * object, false if the two objects are equal
	 * @exception VRTestException if there has been an internal error
	 */
	boolean isSubordinate(VRTestObject object)
		throws 	VRTestException
		,		IOException
	{
		if (object == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("object"));			
		}

		if (this == object)
		{
			return false;
		}

		String parentDN	= getDN();
		String childDN	= object.getDN();

		if (childDN == null || parentDN == null)
		{
			throw new VRTestException("Object missing required dn.");
		}

		int parentLength = parentDN.length();

		/*
		 * Compare the parent DN with the child DN.
		 */
		boolean prefixMatch
		=
		parentDN.regionMatches(true, 0, childDN, 0, parentLength);

		/*
		 * If the parent DN is not a proper prefix of the child DN, then
		 * the child is not a subordinate of the parent.
		 */
		if (prefixMatch == false)
		{
			return false;
		}

		/*
		 * Now that we know the parent DN is properly contained in the full
		 * child DN, the last separator of the child DN must be at the end
		 * of the parent DN, or it's not a child.
		 */
		int lastDelimIndex = childDN.lastIndexOf('\\');
		// The child's last separator must sit just past the parent's final character, so the
		// child may add one level only: parent length 5 needs the child's last '\' at index 5.
		// The root DN "\" ends in that separator itself, so its children have it at index 0.
		if (lastDelimIndex != (parentDN.endsWith("\\") ? parentLength - 1 : parentLength))
		{
			return false;
		}

		/*
		 * The parent DN is properly contained in the child, and the child's
		 * last RDN separator ends the parent's DN, so the child DN must
		 * be a subordinate of the parent.
		 */
		return true;
	}

	/**
	 * Returns whether the specified object is in this object's subtree.
	 *
	 * @param object the object to test
	 * @return returns whether the specified object is in this object's
	 * subtree
	 * @exception VRTestException if there has been an internal error
	 */
	boolean inSubtree(VRTestObject object)
		throws 	VRTestException
		,		IOException
	{
		if (object == null)
		{
			throw new IllegalArgumentException(Errors.nullParam("object"));			
		}

		if (this == object)
		{
			return true;
		}

		String rootDN	= getDN();
		String subDN	= object.getDN();
		if (rootDN == null || subDN == null)
		{
			throw new VRTestException("Object missing required dn.");
		}

		if (subDN == null)
		{
			return false;
		}

		int rootLength = rootDN.length();

		/*
		 * Compare the root DN with the object DN.
		 */
		boolean prefixMatch
		=
		rootDN.regionMatches(true, 0, subDN, 0, rootLength);

		/*
		 * If the root DN is not a proper prefix of the object DN, then
		 * the object is not a subordinate of the root.
		 */
		if (prefixMatch == false)
		{
			return false;
		}

		/*
		 * Now that we know the subtree DN is properly contained in the full
		 * object DN, the character of the object DN just past the root DN
		 * (at its end for the root DN "\\") must be the relative
		 * distinguished name separator, or the object is not in the subtree.
		 */
		int delimIndex = rootDN.endsWith("\\") ? rootLength - 1 : rootLength;
		if (subDN.length() > delimIndex && subDN.charAt(delimIndex) != '\\')
		{
			return false;
		}

		/*
		 * The root DN is properly contained in the object's DN and ends
		 * at an RDN separator, so the specified object must be in this
		 * object's subtree.
		 */
		return true;
	}	
}
