package com.novell.nds.dirxml.driver;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
   This class is used to encapsulate all the information from the
   <filter> element of a driver config object.  The filter contains
   information about which object classes and attributes will be
   processed by the driver.  A driver uses this class primarily to
   validate object classes and attributes given in Submit commands.

 */

public class DriverFilter {

    /**
     @TECHDOC Constructs a filter from the given filter document element.

     @param root		A document element containing the (possibly huge)
     filter document.

      */

    public DriverFilter(Element root) {

	// Class names are looked up case-insensitively, using the same comparator as the attribute
	// sets.
	classMap = new TreeMap(noCaseComparator);

	// For each "allow-class" element in the filter, get the class name
	// and allowed attributes and construct a ClassFilter to put into the
	// classMap.

	NodeList classElements = root.getElementsByTagNameNS(null, ALLOW_CLASS);
	// NodeList.item returns null past the last index, which ends this loop.
	for(int i = 0; true; i++) {

	    Element classElement = (Element)classElements.item(i);
	    if(classElement == null)
		break;

	    String className = classElement.getAttributeNS(null, CLASS_NAME);
	    ClassFilter cf = new ClassFilter();
	    // A repeated class name replaces the earlier ClassFilter, so only the last allow-class
	    // element for a name takes effect.
	    classMap.put(className, cf);

	    // getElementsByTagNameNS searches all descendants, not only direct children.
	    NodeList attrElements = classElement.getElementsByTagNameNS(null, ALLOW_ATTR);
	    for(int j = 0; true; ++j) {

		Element attrElement = (Element)attrElements.item(j);
		if(attrElement == null)
		    break;

		String attrName = attrElement.getAttributeNS(null, ATTR_NAME);
		cf.addAttribute(attrName);
	    }
	}
    }

     /**
     @TECHDOC Constructor of an empty filter; it contains no classes, so
     no class passes it.
       */

    public DriverFilter() {

	// The map stays empty, so every lookup returns null.
	classMap = new HashMap(); // empty map
    }

    /**
     @TECHDOC Inquires whether the given object class is allowed by
     the driver's filter.  For a filter built from a filter element the
     class name comparison is case-insensitive.

     @param className Name of the object class to check.

     @return <code>true</code> is the class is allowed.

      */

    public boolean passClass(String className) {

	return getClassFilter(className) != null;
    }

    /**
     @TECHDOC Returns the ClassFilter for the given className, if there is one.
     For a filter built from a filter element the class name comparison is
     case-insensitive.

     @param className name of the object class to check.
     @return A ClassFilter allocated within this DriverFilter, if the given
     className is allowed or null if the given className was not found.

     */

    public ClassFilter getClassFilter(String className) {

	return (ClassFilter) classMap.get(className);
    }

    private Map classMap = null;

    private static String ALLOW_CLASS = "allow-class";
    private static String CLASS_NAME = "class-name";
    private static String ALLOW_ATTR = "allow-attr";
    private static String ATTR_NAME = "attr-name";

    // This comparator is used to compare class names and attribute names:  They
    // are case-insensitive.

     static Comparator noCaseComparator = new NoCaseComparator();

    /**
     * Compares character by character after lowercasing. When one name is a prefix of the other,
     * the shorter sorts first, so "cn" is before "CNx".
     */
    static class NoCaseComparator implements Comparator {
 
      public boolean equals(Object o1, Object o2) {

    	return (o1 == o2);
      }
 
      public int compare(Object o1, Object o2) {

        String s1 = (String)o1, s2 = (String)o2;
        int l1 = s1.length(), l2 = s2.length();
        int n = Math.min(l1,l2);
        for (int i = 0; i < n; ++i) {

          char c1 = s1.charAt(i); c1 = Character.toLowerCase(c1);
          char c2 = s2.charAt(i); c2 = Character.toLowerCase(c2);
          // The difference of two char values always fits in an int.
          int result = c1 - c2;
          if (result != 0) {

            return result;
          }
        }
        return l1 - l2;
      }
    }

}
