package com.novell.xsl.result;

import com.novell.xml.util.ExpandedQName;

import java.util.Collection;
import java.util.HashSet;

/**
 * The output options of xsl:output. Each option remembers whether it was set, so that merge
 * can fill in only the options the stylesheet of higher import precedence left unset.
 */
public class SerializerOptions
{
	/**
	 * Creates options with nothing set.
	 */
	public SerializerOptions()
	{
	}

	public ExpandedQName getMethod()
	{
		return method;
	}

	public void setMethod(final ExpandedQName method)
	{
		this.method = method;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(final String version)
	{
		this.version = version;
	}

	/**
	 * @return the indent option; only meaningful when isIndentSet
	 */
	public boolean getIndent()
	{
		return indent;
	}

	/**
	 * @return true if indent was set; the default depends on the output method
	 */
	public boolean isIndentSet()
	{
		return indentSet;
	}

	public void setIndent(final boolean indent)
	{
		this.indent = indent;
		// Setting the option marks it set. merge depends on this, since false is also a valid
		// value.
		indentSet = true;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(final String encoding)
	{
		this.encoding = encoding;
	}

	public void setMediaType(final String mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getDoctypeSystem()
	{
		return doctypeSystem;
	}

	public void setDoctypeSystem(final String doctypeSystem)
	{
		this.doctypeSystem = doctypeSystem;
	}

	public String getDoctypePublic()
	{
		return doctypePublic;
	}

	public void setDoctypePublic(final String doctypePublic)
	{
		this.doctypePublic = doctypePublic;
	}

	/**
	 * @return true if an XML declaration is written (omit-xml-declaration="no", the default)
	 */
	public boolean getDeclaration()
	{
		return declaration;
	}

	public void setDeclaration(final boolean declaration)
	{
		this.declaration = declaration;
		// The declarationSet flag lets merge tell an explicit "yes" from the default.
		declarationSet = true;
	}

	/**
	 * @return true for standalone="yes"
	 */
	public boolean getStandalone()
	{
		return standalone;
	}

	public void setStandalone(final boolean standalone)
	{
		this.standalone = standalone;
		standaloneSet = true;
	}

	/**
	 * @return the ExpandedQNames of the cdata-section-elements, or null if none
	 */
	public Collection getCdataSectionElements()
	{
		return cdataSectionElements;
	}

	/**
	 * @param elements a Collection of ExpandedQNames
	 */
	public void setCdataSectionElements(final Collection elements)
	{
		// The elements are copied, so later changes to the caller's collection have no effect
		// here. A null argument means none.
		cdataSectionElements = (elements == null) ? null : new HashSet(elements);
	}

	/**
	 * Fills the options not set here from options of lower import precedence; the
	 * cdata-section-elements of both are joined.
	 *
	 * @param lower the options of lower import precedence
	 */
	public void merge(final SerializerOptions lower)
	{
		// For the string options, null means unset. Any non-null value, even an empty one, blocks
		// the lower value.
		if (method == null)
			method = lower.method;
		if (version == null)
			version = lower.version;
		if (!indentSet && lower.indentSet)
			setIndent(lower.indent);
		if (encoding == null)
			encoding = lower.encoding;
		if (mediaType == null)
			mediaType = lower.mediaType;
		if (doctypeSystem == null)
			doctypeSystem = lower.doctypeSystem;
		if (doctypePublic == null)
			doctypePublic = lower.doctypePublic;
		if (!declarationSet && lower.declarationSet)
			setDeclaration(lower.declaration);
		if (!standaloneSet && lower.standaloneSet)
			setStandalone(lower.standalone);
		// These elements are joined, not replaced: the elements named at every precedence level
		// are collected.
		if (lower.cdataSectionElements != null)
		{
			if (cdataSectionElements == null)
				cdataSectionElements = new HashSet();
			cdataSectionElements.addAll(lower.cdataSectionElements);
		}
	}

	private ExpandedQName method = null;
	private String version = null;
	private boolean indent = false;
	private boolean indentSet = false;
	private String encoding = null;
	private String mediaType = null;
	private String doctypeSystem = null;
	private String doctypePublic = null;
	/**
	 * The default of true means the declaration is written when omit-xml-declaration is not given.
	 */
	private boolean declaration = true;
	private boolean declarationSet = false;
	private boolean standalone = false;
	private boolean standaloneSet = false;
	private Collection cdataSectionElements = null;
}
