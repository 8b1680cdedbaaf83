package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAttributeSchema;
import com.novell.nds.dirxml.vrtest.VRTestClassSchema;
import com.novell.nds.dirxml.vrtest.VRTestSchema;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Driver filter is built from the init XML and controls the name
 *  and class scope of the driver.
 */
class VRTestDriverFilter {

    /**
     * Kept in XML order, and lookups return the first match, so attributes listed under a repeated
     * class name are never consulted.
     */
    Vector classFilters;


    /**
     * Builds the filter from the settings in filterElement
     * @param filterElement The value of node element for the 'driver-filter'.
     */
    public VRTestDriverFilter(Element filterElement) {

        classFilters = new Vector();

        // With no filter element the list stays empty, so passClass rejects every class.
        if (filterElement != null) {

            String className;
            String attrName;
            int i;
            int j;

            i = 0;
            // getElementsByTagName matches descendants at any depth, not only direct children.
            // item returns null past the end, which ends the loop.
            NodeList childElementItems = filterElement.getElementsByTagName("allow-class");
            Element childElement;

            while ((childElement = (Element) childElementItems.item(i++)) != null) {
                className = childElement.getAttribute("class-name");
                VRTestClassFilter currentClassFilter = new VRTestClassFilter(className);
                classFilters.addElement(currentClassFilter);

                j = 0;
                // The search is scoped to this allow-class, so each attribute attaches to its
                // enclosing class.
                NodeList childAttributeElementItems = childElement.getElementsByTagName("allow-attr");
                Element childAttributeElement;
                while ((childAttributeElement = (Element) childAttributeElementItems.item(j++)) != null) {
                    attrName = childAttributeElement.getAttribute("attr-name");
                    currentClassFilter.addAttribute(attrName);
                }
            }
        }
    }

    /**
     * A private empty constructor, shouldn't be used
     */
    private VRTestDriverFilter() {
    }

    /**
     * Determines if the class is in allowed list of classes for this driver
     * @param aclassName the class name to test
     * @return true for success or false in failure.
     */
    public boolean passClass(String aclassName) {
        if ( getClassFilter(aclassName) != null ) {
	    return true;
	}
	return(false);
    }


    /**
     * Given a class name we find the VRTestClassFilter object for that class.
     * @param aclassName The class name to test
     * @return the matching class filter, or null if there is none.
     */
    public VRTestClassFilter getClassFilter(String aclassName) {

	Enumeration e;
	VRTestClassFilter classFilter;

        // cycle through the class filters until we find the one that matches
        for ( e = classFilters.elements(); e.hasMoreElements();) {
            classFilter = (VRTestClassFilter)e.nextElement();
            // Matching is case-insensitive until setProperties applies the schema's setting.
            if ( classFilter.hasClassName(aclassName) ) {
                return classFilter;
            }
        }
        return null;
    }

    /*
     * We step through each filter, getting the schema for the filter class.
     * If found each class is set for case sensitivity.  Then we step through each
     * defined attribute and set each attribute for case sensitivity.
     */
    void setProperties(VRTestSchema schema) {

        Enumeration classFilterEnum;
        Enumeration attributeFilterEnum;
        for (classFilterEnum = classFilters.elements(); classFilterEnum.hasMoreElements(); ) {

            VRTestClassFilter classFilter = (VRTestClassFilter)classFilterEnum.nextElement();
            VRTestFilterName classFilterName = classFilter.getClassName();
            // The schema lookup uses the spelling from the init XML.
            VRTestClassSchema classSchema = schema.getClassSchema(classFilterName.toString());
            // Classes missing from the schema, and attributes missing from a class schema, keep
            // case-insensitive matching.
            if (classSchema != null) {
                classFilterName.setCaseSensitive(classSchema.isCaseSensitive());
                for (attributeFilterEnum = classFilter.enumAttributeNames(); attributeFilterEnum.hasMoreElements(); ) {
                    VRTestFilterName classAttributeFilterName = (VRTestFilterName)attributeFilterEnum.nextElement();
                    VRTestAttributeSchema attributeSchema = classSchema.
                                                             getAttributeSchema(classAttributeFilterName.toString());
                    if (attributeSchema != null) {
                        classAttributeFilterName.setCaseSensitive(attributeSchema.isCaseSensitive());
                    }
                }
            }
        }
    }
}
