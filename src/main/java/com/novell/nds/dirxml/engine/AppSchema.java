package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.util.XdsDN;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Application schema definitions of the driver configuration.
 * <p>
 * The schema defined by the driver configuration XML file determines
 * the namespace of the data in the XML shim and is subject to
 * enforcement in the direction of data flow indicated in the
 * driver configuration.
 * <p>
 * The schema is a collection of class definitions. Each class
 * definition has a list of attribute definitions describing the
 * type, constraints and properties of the attribute (much like LDAP
 * schema attribute type definitions).
 */
class AppSchema {

	/**
	 * Flags values for a merged object class and attribute definition.
	 */
	static final int HIERARCHICAL = 1;
	/**
	 * Shares the value 1 with HIERARCHICAL, but it is stored in ClassDef.flags rather than the
	 * schema flags, so the two never mix.
	 */
	static final int CONTAINER = 1;

	/**
	 * Attribute flag bits. Each must stay a distinct power of two because AttrDef ORs them into
	 * one int.
	 */
	static final int CASE_SENSITIVE = 1;
	static final int MULTI_VALUED = 2;
	static final int NAMING = 4;
	static final int READ_ONLY  = 8;
	static final int REQUIRED = 16;

	/**
	 * Attribute types
	 */
	static final int STRING = 0;
	/**
	 * These values are indexes into typeTable, so the constants and the table must stay in the
	 * same order.
	 */
	static final int TELENUMBER = 1;
	static final int INT = 2;
	static final int STATE = 3;
	static final int COUNTER = 4;
	static final int DN = 5;
	static final int INTERVAL = 6;
	static final int OCTET = 7;
	static final int TIME = 8;
	static final int STRUCTURED = 9;

	static final String[] typeTable = {
		"string",
		"teleNumber",
		"int",
		"state",
		"counter",
		"dn",
		"interval",
		"octet",
		"time",
		"structured"
	};

	/**
	 * Driver identifier (application name).
	 */
	private String applicationName;

	/**
     * Map between class name and class definition.
     */
	private HashMap classMap;

	/**
	 * The delimiters for the application DN format
	 */
	private char[] dnDelims = null;

	/**
	 * Flags for this schema.
	 */
	private int flags;

	/**
	 * Constructor
	 *
	 * @param schemaElem	Element from which to initialize the schema class
	 *
	 * @throws VRDException
	 */
	AppSchema(Element schemaElem) throws VRDException {

		// Check for hierarchical DNs
		flags = schemaElem.getAttributeNS(null, "hierarchical").equals("false") ? 0 : HIERARCHICAL;

		// Read app name
		applicationName = schemaElem.getAttributeNS(null, "application-name");

		// Traverse class definitions, put into class definition map
		Element[] classArr = XdsUtil.getChildElementsByTagNameNS(schemaElem, null, "class-def");
		classMap = new HashMap(classArr.length);
		for (int i = 0; i < classArr.length; i++) {
			ClassDef cd = new ClassDef(classArr[i]);
			// Class names are keyed case-insensitively. A later class-def whose name differs only
			// in case replaces the earlier one.
			classMap.put(new CaseIgnoreStringKey(cd.className), cd);
		}

		// Check for a DN format specification, falling back to "dn-delims"
		String dnf = schemaElem.getAttributeNS(null, "dn-format");
		// "dn-format" takes precedence. When it is non-empty, "dn-delims" is never read. With
		// neither set, dnDelims stays null.
		if ( 0 != dnf.length() ) {
			String dnFmt = XdsDN.getDelims(dnf);
			// A null result means XdsDN rejected the format, which is reported as error 9034.
			if (dnFmt == null)
				throw new VRDException(9034, dnf);

			// Translate back to a delimiter character array
			dnDelims = dnFmt.toCharArray();
		}
		else {
			// If "dn-delims" is specified, validate it
			dnf = schemaElem.getAttributeNS(null, "dn-delims");
			if (0 != dnf.length()) {
				char[] dnFmt = dnf.toCharArray();
				if (!XdsDN.validateDelims(dnFmt))
					throw new VRDException(9035, dnFmt);
				dnDelims = dnFmt;
			}
		}
	}


	/**
	 * Auxilliary class to hold a LDAP-derived class definition.
	 */
	static class ClassDef {

		/**
		 * Class name per LDAPv3/X.500
		 */
		String className;

		/**
         * ASN.1 identifier per X.500
         */
		String asn1id;

		/**
         * Flags indicating qualities of the class (container, for now).
         */
		int flags;

		/**
         * Map between attribute name and attribute definition.
         */
		HashMap attrMap;

		/**
         * Constructor.
         *
         * @param   classElem Element from which to initialize the class class.
         */
        ClassDef(Element classElem) {

        	// Read attributes
			className = classElem.getAttributeNS(null, "class-name");
			asn1id = classElem.getAttributeNS(null, "asn1id");

			// Translate boolean fields
			flags = classElem.getAttributeNS(null, "container").equals("true") ? CONTAINER : 0;

			// Traverse attribute definitions, put into attribute definition map
			Element[] attrArr = XdsUtil.getChildElementsByTagNameNS(classElem, null, "attr-def");
			attrMap = new HashMap(attrArr.length);
			for (int i = 0; i < attrArr.length; i++) {
				AttrDef ad = new AttrDef(attrArr[i]);
				// Attribute names are also case-insensitive within a class, and a later duplicate
				// replaces the earlier one.
				attrMap.put(new CaseIgnoreStringKey(ad.attrName), ad);
			}
		}
	}


	/**
	 * Auxilliary class to bundle up an LDAP attribute definition.
	 */
	static class AttrDef {

		/**
		 * Attribute name per LDAPv3/X.500
		 */
		String attrName;

		/**
         * ASN.1 identifier per X.500
         */
		String asn1id;

		/**
		 * Type value
		 */
		int type;

		/**
         * Flags indicating qualities of the attribute (case sensitive,
         * multi-valued, naming, read-only, required).
         */
		int flags;

		/**
		 * Constructor.
		 *
		 * @param attrElem	Element from which to initialize the attr def.
		 */
		AttrDef(Element attrElem) {
			// Read attributes
			attrName = attrElem.getAttributeNS(null, "attr-name");
			asn1id = attrElem.getAttributeNS(null, "asn1id");

			// Translate type value field
			type = mapType(attrElem.getAttributeNS(null, "type"));

			// Translate boolean fields
			flags = attrElem.getAttributeNS(null, "case-sensitive").equals("true") ? CASE_SENSITIVE : 0;
			// Multi-valued is the default, so only an explicit "false" clears it. The other flags
			// need an exact, case-sensitive "true" to be set.
			flags |= attrElem.getAttributeNS(null, "multi-valued").equals("false") ? 0 : MULTI_VALUED;
			flags |= attrElem.getAttributeNS(null, "naming").equals("true") ? NAMING : 0;
			flags |= attrElem.getAttributeNS(null, "read-only").equals("true") ? READ_ONLY : 0;
			flags |= attrElem.getAttributeNS(null, "required").equals("true") ? REQUIRED : 0;
		}
	}


	/**
	 * Convert a type index to its corresponding type name.
	 */
	static String mapType(int index) {

		// An out-of-range index falls back to "string" rather than throwing.
		if (index < 0 || index >= typeTable.length)
			return "string";		// default to string
		else
			return typeTable[index];
	}

	/**
	 * Convert an attribute type name to its internal representation.
	 */
	static int mapType(String type) {

		// Matching ignores case. An unknown or empty type name maps to STRING.
		for (int i = 0; i < typeTable.length; i++) {
			if (type.equalsIgnoreCase(typeTable[i]))
				return i;
		}
		return STRING;		// default to string
	}
 
	/**
	 * Get class definition by class name.
	 * 
	 * @param className		The name of the class of interest.
	 * @return				Class definition
	 */
	ClassDef getClassDef(String className) {

		// Returns null when no class of that name exists, ignoring case.
		return (ClassDef)classMap.get(new CaseIgnoreStringKey(className));
	}


	/**
	 * Get attribute definition by class name, attribute name.
	 * 
	 * @param   className		The name of the class of interest.
	 * @param   attrName		The name of the attr of interest.
	 * @return  Attr definition, null if not found.
	 */
	AttrDef getAttrDef(String className, String attrName) {

		ClassDef cd = getClassDef(className);
		if (cd == null)
			return null;			// not found
		else
			return (AttrDef)cd.attrMap.get(new CaseIgnoreStringKey(attrName));
	}


	/**
	 * Returns the array of DN component delimiter characters
	 * parsed from the schema DN format specifier, or <code>null</code>
	 * if not specified.
	 */
	char[] getDNDelims() {
		// The field itself is returned, so a caller that changes the array changes this schema's
		// delimiters.
		return dnDelims;
	}
}
