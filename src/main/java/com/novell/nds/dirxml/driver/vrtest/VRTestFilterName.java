package com.novell.nds.dirxml.driver.vrtest;

/**
 * A class or attribute name used in the driver filter, compared either
 * case sensitively or case insensitively.
 */
class VRTestFilterName implements Constants {

	private String name;
	boolean caseSensitive;

	/**
	 * Constructor
	 * @param aName the filter name
	 */
	VRTestFilterName(String aName) {
		name = aName;
		// Matching is case-insensitive by default until the schema sets otherwise.
		caseSensitive = false;
	}

	/**
	 * Just a simple method to get the name of the filter.
	 * @return the filter name
	 */
	String getName() {
		return name;
	}

	void setCaseSensitive(boolean b) {
		caseSensitive = b;
	}

	public boolean equals(Object o) {

		if (o ==  null){
			return false;
		}

		// Exact class checks, so subclasses and other types never match.
		if ( o.getClass() == String.class ) {
			return equals((String)o);
		} 

		if ( o.getClass() == VRTestFilterName.class ) {
			// This uses this object's case setting with the other's name, so a.equals(b) can
			// differ from b.equals(a) when their settings differ.
			return equals(o.toString());
		}
	    return false;
	}

	/**
	 * Simple compare to the name, honouring the case sensitivity setting.
	 * @param name2 the name to compare to.
	 * @return true for same or false for different.
	 */
	public boolean equals(String name2) {

		if ( name2 == null ) {
			return false;
		}

		if ( caseSensitive ) {
			if ( name.compareTo( name2 ) == SAME_STRING ) {
				return true;
			} else {
				return false;
			}
		} else {
			if ( name.equalsIgnoreCase( name2 ) )	{
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the filter name.
	 * @return the name string.
	 */
	public String toString() {
		return name;
	}
}
