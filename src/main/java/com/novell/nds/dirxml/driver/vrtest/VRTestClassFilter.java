package com.novell.nds.dirxml.driver.vrtest;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This object represents an &lt;allow-class&gt; of the filter-policy
 * section of the .xml init file, along with its allowed attribute names.
 */
class VRTestClassFilter implements Constants {

    VRTestFilterName className;
    /**
     * Holds VRTestFilterName objects in the order they were added; duplicate names are kept.
     */
    Vector attributeNames;

    /**
     * Constructor, sets the required className, and builds an attribute
     * name list for later use.
     * @param aClassName is the name of the class the filter will apply to.
     **/
    VRTestClassFilter(String aClassName) {
	// The name starts out case-insensitive, and VRTestDriverFilter.setProperties may change that
	// from the schema.
	className = new VRTestFilterName(aClassName);
	attributeNames = new Vector();
    }

    /**
     * Returns an enumeration of the attribute names in the filter.
     * @return An enumeration of the attribute names.
     */
    Enumeration enumAttributeNames() {
	return(attributeNames.elements());
    }

    /**
     * Determines if the specified String object matches the class name
     * of the filter.
     * @param acn is the class name we're testing.
     * @return True if acn matches the filter class name.
     **/
    boolean hasClassName(String acn) {
	return className.equals(acn);
    }

    /**
     * Returns the class name object that the filter is associated with.
     * @return The filter's class name object.
     */
    VRTestFilterName getClassName() {
	return(className);
    }

    /**
     * Adds an attribute name to the filter list.
     * @param anAttributeName is the name of the attribute to add.
     **/
    void addAttribute(String anAttributeName) {
	attributeNames.addElement(new VRTestFilterName(anAttributeName));
    }

    /**
     * Determines if the specified attribute passes the filter.
     * Passes the attribute if it is in the filter list
     * @param anAttributeName is the attribute name to check.
     * @return true for success or false in failure.
     **/
    boolean passAttribute(String anAttributeName) {
	VRTestFilterName filterName;
	Enumeration e;
        for(e = attributeNames.elements(); e.hasMoreElements(); ) {
            filterName = (VRTestFilterName)e.nextElement();
            // The first match wins, and the comparison uses the filter name's case setting, not
            // anything about the argument.
            if (filterName.equals(anAttributeName))
                return(true);
        }
	return false;
    }

    /**
     * Returns the filter's spelling of the matching attribute name, or null
     * if the attribute is not in the filter list.
     */
    String getFilterName(String anAttributeName) {
        VRTestFilterName filterName;
        Enumeration e;
        for(e = attributeNames.elements(); e.hasMoreElements(); ) {
            filterName = (VRTestFilterName)e.nextElement();
            // Returns the filter's own spelling, which can differ in case from the argument when
            // matching is case-insensitive.
            if (filterName.equals(anAttributeName))
                return(filterName.toString());
        }
        return null;
    }
}
