package com.novell.nds.dirxml.engine.gcv;

/**
 * A ~name~ reference to a global configuration value that is not defined.
 */
public class GCValueNotFoundException extends GCVException
{
	/** The name referenced */
	private String valueName;
	/** The URI of the document holding the reference, or null */
	private String documentURI;
	/** The line of the reference in that document, 0 if unknown */
	private int lineNumber;

	/**
	 * @param valueName the name referenced
	 * @param documentURI the URI of the document holding the reference, or null
	 * @param lineNumber the line of the reference, 0 if unknown
	 */
	public GCValueNotFoundException(String valueName, String documentURI, int lineNumber)
	{
		// The message names only the value. The URI and line are kept for callers to report.
		super("Global configuration value not found: " + valueName);
		this.valueName = valueName;
		this.documentURI = documentURI;
		this.lineNumber = lineNumber;
	}

	public String getValueName()
	{
		return valueName;
	}

	public String getDocumentURI()
	{
		return documentURI;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}
}
