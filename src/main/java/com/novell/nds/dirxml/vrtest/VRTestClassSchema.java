package com.novell.nds.dirxml.vrtest;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The name stays null until setName is called, so getName, toString and equals need setName first.
 */
public class VRTestClassSchema implements Constants, VRTestMetaData {

	private VRTestIdentifier name;
	private Vector attributeSchemas;
	private boolean container;
	
	private boolean caseSensitive;

	// Reference to String.class, looked up lazily by equals().
	static Class stringClass;

	// Reference to VRTestClassSchema.class, looked up lazily by equals().
	static Class classSchemaClass;

	VRTestClassSchema() {

		this.name = null;
		caseSensitive = true;
		container = false;
		attributeSchemas = new Vector();
	}
	
//
// Methods to set values.
//

	void setName(String someName) {

		// The identifier reads this schema's case sensitivity on each comparison, so later
		// setCaseSensitive calls affect it.
		name = new VRTestIdentifier(someName, this);
		return;
	}

	void setCaseSensitive(boolean isCaseSensitive) {

		caseSensitive = isCaseSensitive;
		return;
	}

	void setContainer(boolean isContainer) {

		container = isContainer;
		return;
	}

	void addAttributeSchema(VRTestAttributeSchema attributeSchema) {

		attributeSchemas.addElement(attributeSchema);
		return;
	}

//
// Methods to get the values of this meta data.
//

	public String getName() {

		return name.toString();
	}

	public boolean isCaseSensitive() {

		return caseSensitive;
	}

	public boolean isContainer() {

		return container;
	}

	/**
	 * Returns the first match in insertion order, or null for a null name or no match.
	 */
	public VRTestAttributeSchema getAttributeSchema(String someName) {

		if (someName == null) {
			return null;
		}

		Enumeration enumeration = attributeSchemas.elements();
		
		while (enumeration.hasMoreElements()) {

			VRTestAttributeSchema attributeSchema =
				(VRTestAttributeSchema)enumeration.nextElement();

			if (attributeSchema.equals(someName)) {

				return attributeSchema;
			}
		}

		return null;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when no attribute schema was added. The class parser
	 * rejects such schemas.
	 */
	public VRTestAttributeSchema getNamingAttributeSchema() {

		// The first attribute schema is reserved for the naming attribute.

		return (VRTestAttributeSchema)attributeSchemas.elementAt(FIRST_INDEX);
	}

	public Enumeration enumAttributeSchemas() {

		return attributeSchemas.elements();
	}
	
	/**
	 * Uses equals(Object), so this schema's case rule applies.
	 */
	public boolean hasName(String someName) {

		return equals(someName);
	}
//
// String methods.
//

	public String toString() {

		return name.toString();
	}

//
// Object comparison methods.
//

	public boolean equals(Object o) {

		// Handle nulls.

		if (o == null) {

			return false;

		// Comparison is with itself.

		} else if (o == this) {

			return true;

		// Comparison is with another instantiation of this class.

		} else if (o.getClass() ==
			(classSchemaClass == null ?
				(classSchemaClass = classForName(
					"com.novell.nds.dirxml.vrtest.VRTestClassSchema")) :
				classSchemaClass)) {

			return name.equals(((VRTestClassSchema)o).getName());

		// Comparison is with a string.

		} else if (o.getClass() ==
			(stringClass == null ? (stringClass = classForName(
				"java.lang.String")) : stringClass)) {

			return name.equals((String)o);

		} else {

			return false;
		}
	}

	public boolean equals(String someString) {

		if (someString == null) {

			return false;

		} else {

			return name.equals(someString);
		}
	}

	public boolean equals(VRTestClassSchema someSchema) {

		if (someSchema == null) {

			return false;

		} else {

			return name.equals(someSchema.getName());
		}
	}

//
// Class specific methods.
//
	static Class classForName(String className) {

		// Turns a missing class into an error rather than a checked exception.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
