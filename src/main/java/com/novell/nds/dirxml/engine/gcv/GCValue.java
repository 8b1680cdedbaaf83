package com.novell.nds.dirxml.engine.gcv;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One global configuration value: a name, a display name, a type and a value,
 * as given by a &lt;definition&gt; of a &lt;configuration-values&gt; document.
 */
public abstract class GCValue
{
	/** Types, and the names of the type attribute by type */
	public static final int TYPE_STRING = 0;
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_INTEGER = 2;
	public static final int TYPE_DN = 3;
	public static final int TYPE_ENUM = 4;
	public static final int TYPE_LIST = 5;
	public static final int TYPE_PASSWORD_REF = 6;
	public static final int TYPE_GCV_REF = 7;

	/**
	 * Indexed by the TYPE_ constants. getType returns the index, so this order must match them.
	 */
	static final String [] TYPE_NAMES = {
		"string", "boolean", "integer", "dn", "enum", "list", "password-ref", "gcv-ref"
	};

	private String name;
	private String displayName;
	private int type;
	private String value = "";
	private String description;
	private String displayNameRef;
	private String descriptionRef;

	protected GCValue(String name, String displayName, int type)
	{
		this.name = name;
		// A null or empty display name falls back to the name.
		this.displayName = (displayName == null || displayName.length() == 0) ? name : displayName;
		this.type = type;
	}

	/**
	 * Creates the value of a type.
	 *
	 * @param name the name
	 * @param displayName the display name (the name if null or empty)
	 * @param type one of the TYPE_ constants
	 * @throws GCVException for an unknown type
	 */
	public static GCValue construct(String name, String displayName, int type)
		throws GCVException
	{
		// A name is required because it keys the definitions map and the ~name~ references.
		if (name == null || name.length() == 0) {
			throw new GCVException("A global configuration value has no name");
		}
		switch (type) {
			case TYPE_BOOLEAN:
				return new GCBooleanValue(name, displayName);
			case TYPE_INTEGER:
				return new GCIntegerValue(name, displayName);
			case TYPE_STRING:
			case TYPE_DN:
			case TYPE_ENUM:
			case TYPE_LIST:
			case TYPE_PASSWORD_REF:
			case TYPE_GCV_REF:
				return new GCStringValue(name, displayName, type);
			default:
				throw new GCVException("Unknown type " + type + " of global configuration value " + name);
		}
	}

	/**
	 * Returns the type of a type attribute value, -1 if unknown.
	 */
	static int getType(String typeName)
	{
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			// Exact, case-sensitive match; a null or unknown name gives -1.
			if (TYPE_NAMES[i].equals(typeName)) {
				return i;
			}
		}
		return -1;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public int getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * @throws GCVException if the value is not valid for the type
	 */
	public void setValue(String value) throws GCVException
	{
		storeValue(value);
	}

	/**
	 * Stores the text of the value without checking it.
	 */
	void storeValue(String value)
	{
		// Never null, so getValue and toXml can use it directly.
		this.value = (value == null) ? "" : value;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @param key the message key of the display name
	 */
	public void setDisplayNameRef(String key)
	{
		displayNameRef = key;
	}

	/**
	 * @param key the message key of the description
	 */
	public void setDescriptionRef(String key)
	{
		descriptionRef = key;
	}

	/**
	 * Writes this value as a &lt;definition&gt; element.
	 */
	Element toXml(Document doc)
	{
		Element def = doc.createElementNS(null, "definition");
		def.setAttributeNS(null, "name", name);
		def.setAttributeNS(null, "display-name", displayName);
		if (displayNameRef != null) {
			def.setAttributeNS(null, "display-name-ref", displayNameRef);
		}
		def.setAttributeNS(null, "type", TYPE_NAMES[type]);
		addAttributes(def);
		// description-ref is written only together with a description, even though it can be set
		// without one.
		if (description != null) {
			Element desc = doc.createElementNS(null, "description");
			if (descriptionRef != null) {
				desc.setAttributeNS(null, "description-ref", descriptionRef);
			}
			desc.appendChild(doc.createTextNode(description));
			def.appendChild(desc);
		}
		// The value element is always written. Subclasses keep their stored text valid for the
		// type, so it reads back through setValue.
		Element val = doc.createElementNS(null, "value");
		val.appendChild(doc.createTextNode(value));
		def.appendChild(val);
		return def;
	}

	/**
	 * Reads the attributes of a &lt;definition&gt; particular to the type.
	 */
	void readAttributes(Element def) throws GCVException
	{
	}

	/**
	 * Writes the attributes of a &lt;definition&gt; particular to the type.
	 */
	void addAttributes(Element def)
	{
	}
}
