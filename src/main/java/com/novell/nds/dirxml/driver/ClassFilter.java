package com.novell.nds.dirxml.driver;

import java.util.Set;
import java.util.TreeSet;

/**
   @TECHDOC The objects of this class contain the list of allowed
   attributes for one class in the filter.  They are created and used
   by class DriverFilter.

 */

public class ClassFilter {

	/**
	 @TECHDOC Determines if the given attribute is allowed by the filter.
	 The comparison is case-insensitive.

	 @param attr     The name of the attribute name to check.
	 @return true if the specified attribute is found in the class's allowed
	 attribute list.

	*/

	public boolean passAttribute(String attr) {

		// The attribute must not be null, because the set's comparator reads its length; names
		// differing only in case match.
		return attributes.contains(attr);
	}

	/**
	 @TECHDOC Adds an attribute name to the list of allowed attributes for this
	 class.  The comparison is case-insensitive.

	 @param attr		The attribute name to add to the list of allowed
	 attributes for this class.

	 */

	void addAttribute(String attr) {

		attributes.add(attr);
	}

	ClassFilter() {}

	/**
	 * Uses the shared case-insensitive comparator, so "CN" and "cn" are one entry and adding a
	 * name twice keeps a single copy.
	 */
	private Set attributes = new TreeSet(DriverFilter.noCaseComparator);
}
