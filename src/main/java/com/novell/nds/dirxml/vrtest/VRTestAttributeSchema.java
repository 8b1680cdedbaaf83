package com.novell.nds.dirxml.vrtest;

/**
 *
 * A VRTest attribute schema is used to model attributes in the directory.
 * <p>
 * VRTest attribute schema have names. Any two attribute schema with the same
 * name compare as equal.
 *
 * @see VRTestClassSchema
 *
 * @exclude
 */
public class VRTestAttributeSchema implements Constants, VRTestConstants, VRTestMetaData
{
	/**
	 * Is this attribute multi-valued?
	 */
	private boolean multiValued;
	
	/**
	 * The VRTest name.
	 */
	private VRTestIdentifier name;
	
	/**
	 * Is this attribute required?
	 */
	private boolean required;
	
	/**
	 * Is this attribute indexed?
	 */
	private boolean indexed;
	
	/**
	 * Is this attribute case-sensitive?
	 */
	private boolean caseSensitive;
	
	/**
	 * Is this attribute unique?
	 */
	private boolean unique;
	
	/**
	 * Is this attribute read-only?
	 */
	private boolean readOnly;
	
	/**
	 * The maximum value length.
	 */
	private int maxLength;
	
	/**
	 * Minimum initializer.
	 */
	VRTestAttributeSchema ()
	{
		name = null;
		multiValued = false;
		required = false;
		indexed = false;
		// Defaults: case-sensitive, with a maximum length of -1 until setMaxLength is called. The
		// name stays null until setName, so getName and name comparisons throw
		// NullPointerException before then.
		caseSensitive = true;
		unique = false;
		readOnly = false;
		maxLength = NO_MAX_LENGTH;
	}
	
	/**
	 * Is this attribute multi-valued?
	 */
	void setMultiValued (boolean isMultiValued)
	{
		multiValued = isMultiValued;
	}
	
	/**
	 * Is this attribute multi-valued?
	 */
	public boolean isMultiValued ()
	{
		return multiValued;
	}
	
	/**
	 * Is this attribute required?
	 */
	void setRequired (boolean isRequired)
	{
		required = isRequired;
	}
	
	/**
	 * Is this attribute required?
	 */
	public boolean isRequired ()
	{
		return required;
	}
	
	/**
	 * Is this attribute indexed?
	 */
	void setIndexed (boolean isIndexed)
	{
		indexed = isIndexed;
	}
	
	/**
	 * Is this attribute indexed?
	 */
	public boolean isIndexed ()
	{
		return indexed;
	}
	
	/**
	 * Is this attribute case-sensitive?
	 */
	void setCaseSensitive (boolean isCaseSensitive)
	{
		caseSensitive = isCaseSensitive;
	}
	
	/**
	 * Is this attribute case-sensitive?
	 */
	public boolean isCaseSensitive ()
	{
		return caseSensitive;
	}
	
	/**
	 * Is this attribute unique?
	 */
	void setUnique (boolean isUnique)
	{
		unique = isUnique;
	}
	
	/**
	 * Is this attribute unique?
	 */
	public boolean isUnique ()
	{
		return unique;
	}
	
	/**
	 * Is this attribute read-only?
	 */
	void setReadOnly (boolean isReadOnly)
	{
		readOnly = isReadOnly;
	}
	
	/**
	 * Is this attribute read-only?
	 */
	public boolean isReadOnly ()
	{
		return readOnly;
	}
	
	/**
	 * The maximum value length.
	 */
	void setMaxLength (int someLength)
	{
		maxLength = someLength;
	}
	
	/**
	 * The maximum value length.
	 */
	public int getMaxLength ()
	{
		return maxLength;
	}
	
	/**
	 * Set the VRTest name for this attribute schema.
	 */
	void setName (String someName)
	{
		// Wraps the name in a VRTestIdentifier that also receives this schema.
		name = new VRTestIdentifier(someName, this);
	}
	
	/**
	 * Return the VRTest name for this attribute schema.
	 */
	public String getName ()
	{
		return name.toString();
	}
	
	/**
	 * Does this attribute schema have the given name?
	 *
	 * @param someName A name to compare with this attribute schema.
	 * @return True if the names are equivalent, false if not.
	 */
	public boolean hasName (String someName)
	{
		// The argument's static type is String, so this calls equals(String), not equals(Object);
		// a null name gives false.
		return equals(someName);
	}
	
	/**
	 * Return this attribute schema's name.
	 */
	public String toString ()
	{
		return name.toString();
	}
	
	/**
	 * Is this object equal to another object?
	 *
	 * @return True if the objects are equivalent; otherwise, return false.
	 */
	public boolean equals (Object o)
	{
		if (o == null)
			return false;

		if (o == this)
			return true;

		// Exact class checks, so a subclass of this schema never compares equal. Each Class object
		// is looked up once and then cached in the static fields below.
		if (o.getClass() == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass))
			return name.equals((String) o);
		else if (o.getClass() == (attributeSchemaClass == null ? (attributeSchemaClass = classForName("com.novell.nds.dirxml.vrtest.VRTestAttributeSchema")) : attributeSchemaClass))
			return name.equals(((VRTestAttributeSchema) o).getName());

		return false;
	}

	/**
	 * Compare for equality with a given String.
	 *
	 * @param someString A String to compare for equality with this schema.
	 * @return True if equal; otherwise, return false.
	 */
	public boolean equals (String someString)
	{
		if (someString == null)
			return false;
		else
			return name.equals(someString);
	}

	/**
	 * Compare for equality with a given VRTestAttributeSchema.
	 *
	 * @param someSchema A VRTestAttributeSchema to compare for equality with
	 *                   this schema.
	 * @return True if equal; otherwise, return false.
	 */
	public boolean equals (VRTestAttributeSchema someSchema)
	{
		if (someSchema == null)
			return false;
		else
			return name.equals(someSchema.getName());
	}

	/**
	 * Resolve a class by name.
	 */
	static Class classForName (String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error; both names used by equals are
			// java.lang.String and this class itself.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Cached String class.
	 */
	static Class stringClass;

	/**
	 * Cached VRTestAttributeSchema class.
	 */
	static Class attributeSchemaClass;
}
