package com.novell.nds.dirxml.vrtest;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 *
 * Lists of attribute name/value pairs.
 */
public class VRTestAttributeList implements Constants, VRTestConstants
{
	/**
	 * An empty attribute list.
	 */
	public static final VRTestAttributeList EMPTY = new VRTestAttributeList();

	/**
	 * The attributes found by the last search, removed by removeCurrent.
	 */
	private LinkedList removeAttrs;

	/**
	 * The actual list of attributes.
	 */
	private List attributes;

	/**
	 * Constructor.
	 */
	public VRTestAttributeList ()
	{
		attributes = new Vector();
		removeAttrs = null;
	}

	/**
	 * Is this list of attributes empty?
	 */
	public boolean isEmpty ()
	{
		return (attributes.size() == EMPTY_SIZE);
	}

	/**
	 * Remove the attributes found by the last search.
	 */
	public void removeCurrent ()
	{
		// Throws NullPointerException when nothing is remembered: before any search, after a
		// previous removeCurrent, or after a getAttribute with no match.
		ListIterator iterator = removeAttrs.listIterator();

		while (iterator.hasNext()) {
			VRTestAttribute attr = (VRTestAttribute) iterator.next();

			// List.remove deletes only the first equal element, so each remembered attribute
			// removes one entry.
			attributes.remove(attr);
		}

		removeAttrs = null;
	}

	/**
	 * Return the attribute with the object path name.
	 */
	public VRTestAttribute getPath ()
	{
		return getAttributeByName("Object Path");
	}

	/**
	 * Return the attribute with the ID name.
	 */
	public VRTestAttribute getID ()
	{
		return getAttributeByName("Unique Id");
	}

	/**
	 * Search by attribute name, remembering the attribute for removeCurrent.
	 *
	 * @param name The name to match.
	 * @return The attribute, if found.
	 */
	public VRTestAttribute getAttributeByName (String name)
	{
		int size = attributes.size();

		for (int index=FIRST_INDEX; index < size; index++) {
			VRTestAttribute attribute = (VRTestAttribute) attributes.get(index);

			// Only the first attribute with this exact, case-sensitive name is returned and
			// remembered; a miss leaves the previous search's set in place.
			if (name.compareTo(attribute.getName()) == SAME_STRING) {
				removeAttrs = new LinkedList();
				removeAttrs.add(attribute);
				return attribute;
			}
		}

		return null;
	}

	/**
	 * Return the list of matching attributes.
	 *
	 * @return A list of matching attributes or null.
	 */
	public LinkedList getAttribute (VRTestAttributeSchema attributeSchema)
		throws VRTestException
	{
		if (attributeSchema == null)
			throw new IllegalArgumentException(Errors.NullParam("attributeSchema"));

		LinkedList matches = null;
		int size = attributes.size();

		for (int index=FIRST_INDEX; index < size; index++) {
			VRTestAttribute attribute = (VRTestAttribute) attributes.get(index);

			if (attributeSchema.hasName(attribute.getName())) {
				if (matches == null)
					matches = new LinkedList();
				matches.add(attribute);
			}
		}

		// Replaced even with null when nothing matched.
		removeAttrs = matches;
		return matches;
	}

	/**
	 * The list of attributes.
	 *
	 * @return Returns the list.
	 */
	public List attributes ()
	{
		// Returns the live list, so changes through it alter this object; after clear it is no
		// longer this object's list.
		return attributes;
	}

	/**
	 * Add an attribute.
	 */
	public void addAttribute (String name, String value, VRTestAction action)
		throws VRTestException
	{
		attributes.add(new VRTestAttribute(name, value, action));
	}

	/**
	 * Add an attribute.
	 */
	public void addAttribute (VRTestAttribute attribute)
		throws VRTestException
	{
		if (attribute == null)
			throw new IllegalArgumentException(Errors.NullParam("attribute"));
		else
			attributes.add(attribute);
	}

	/**
 	 * Clear the list.
 	 */
	public void clear ()
	{
		// A new Vector rather than an in-place clear: lists returned earlier by attributes() keep
		// their old contents. The remembered search set is not reset.
		attributes = new Vector();
	}
}
