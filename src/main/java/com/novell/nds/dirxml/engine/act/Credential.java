/*
 * Holds one ACT credential: the raw credential bytes plus values its users set afterwards, such as
 * a handle, domain, units, company name, a validity flag and a limited-engine flag. Component
 * strings added with addComponent are parsed into a product name and a version, and
 * checkForProduct searches them, but only once the credential is marked valid. Optional client
 * data is built as an XML document by initClientData followed by addClientData calls, read back as
 * bytes with getClientDataBytes and dropped by destroyClientData. None of the state is guarded by
 * locks.
 */
package com.novell.nds.dirxml.engine.act;

import com.novell.act.ActCredentialHandle;
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.dom.DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// the encapsulation of an ACT credential. May include client data.
//
// A credential holds a list of components. Each component is a colon separated
// string whose first field is the version, the second the product name and the
// sixth the platform. A component for a different platform never matches.

class Credential
{
	// ---------------------------------------------------------------------
	// The structure of the optional client data.
	// ---------------------------------------------------------------------
	private final static String TAG_ACTIVATION_INFO = "activation-info";
	/**
	 * The client data has an activation-info root holding one tag element per pair, and each tag
	 * has a name child and a value child.
	 */
	private final static String TAG_TAG = "tag";
	private final static String TAG_NAME = "name";
	private final static String TAG_VALUE = "value";

	/**
	 * Encoding name passed to the writer in getClientDataBytes, both to its constructor and to
	 * setEncoding.
	 */
	private final static String UTF_8 = "UTF-8";

	/**
	 * Parsed Component objects in the order they were added; duplicates are kept and
	 * checkForProduct scans all of them.
	 */
	private List components = new LinkedList();

	private byte[] credential = null;
	private ActCredentialHandle credentialHandle = null;
	private byte[] domain = null;
	private int units = 0;
	private String companyName = "";
	/**
	 * While false, checkForProduct answers false whatever the components hold; it starts false and
	 * changes only through setValid.
	 */
	private boolean valid = false;
	/**
	 * Null until initClientData runs and again after destroyClientData; addClientData and
	 * getClientDataBytes treat null as having no data.
	 */
	private Document clientData = null;

	private boolean limitedEngine = false;

	Credential( byte[] credential )
	{
		// The array reference is stored, not copied, so later changes made by the caller show
		// through getCredential.
		this.credential = credential;
	}


	// -----------------------------------------------------------------------------
	// Determine if the passed component and it's requested version is present.
	// -----------------------------------------------------------------------------
	boolean checkForProduct(String desired, int reqVersion )
	{
		if ( valid )
		{
			for ( Iterator iter = components.iterator(); iter.hasNext(); )
			{
				Component comp = (Component) iter.next();

				// A match needs an equal product name and a version of at least reqVersion: for a
				// component parsed from "3:X", reqVersion 2 gives true and 4 gives false.
				if ( comp.getProductString().equals(desired))
				{
					// A lower version does not end the scan, because a later component of the same
					// product may still qualify.
					if ( reqVersion <= comp.getVersion() )
					{
						return true;
					}
				}
			}
		}

		return false;

	}


	// -----------------------------------------------------------------------------
	// Function Name: getCredential
	//
	// -----------------------------------------------------------------------------
	byte[] getCredential()
	{
		return credential;
	}

	// -----------------------------------------------------------------------------
	// Function Name: getCredentialHandle
	//
	// -----------------------------------------------------------------------------
	ActCredentialHandle getCredentialHandle()
	{
		return credentialHandle;
	}

	// -----------------------------------------------------------------------------
	// Function Name: setCredentialHandle
	//
	// -----------------------------------------------------------------------------
	void setCredentialHandle( ActCredentialHandle credentialHandle )
	{
		this.credentialHandle = credentialHandle;
	}


	// -----------------------------------------------------------------------------
	// Function Name: getDomain
	//
	// -----------------------------------------------------------------------------
	byte[] getDomain()
	{
		return domain;
	}

	// -----------------------------------------------------------------------------
	// Function Name: setDomain
	//
	// -----------------------------------------------------------------------------
	void setDomain(byte[] domain)
	{
		this.domain = domain;
	}


	// -----------------------------------------------------------------------------
	// Function Name: getUnits
	//
	// -----------------------------------------------------------------------------
	int getUnits()
	{
		return units;
	}

	// -----------------------------------------------------------------------------
	// Function Name: setUnits
	//
	// -----------------------------------------------------------------------------
	void setUnits(int units)
	{
		this.units = units;
	}

	// -----------------------------------------------------------------------------
	// Function Name: getCompanyName
	//
	// -----------------------------------------------------------------------------
	String getCompanyName()
	{
		return companyName;
	}

	// -----------------------------------------------------------------------------
	// Function Name: setCompanyName
	//
	// -----------------------------------------------------------------------------
	void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}


	// -----------------------------------------------------------------------------
	// Function Name: isValid
	//
	// -----------------------------------------------------------------------------
	boolean isValid()
	{
		return valid;
	}

	// -----------------------------------------------------------------------------
	// Function Name: setValid
	//
	// -----------------------------------------------------------------------------
	void setValid(boolean valid)
	{
		this.valid = valid;
	}


	// -----------------------------------------------------------------------------
	// Function Name: isLimitedEngine
	//
	// -----------------------------------------------------------------------------
	boolean isLimitedEngine()
	{
		return limitedEngine;
	}

	// -----------------------------------------------------------------------------
	// Function Name: setLimitedEngine
	//
	// -----------------------------------------------------------------------------
	void setLimitedEngine(boolean limitedEngine)
	{
		this.limitedEngine = limitedEngine;
	}


	// -----------------------------------------------------------------------------
	// Prepare for appending data.
	// -----------------------------------------------------------------------------
	void initClientData()
	{
		clientData = DocumentFactory.newDocument();
		// Any earlier client data is replaced by a fresh document that holds only the
		// activation-info root.
		Element root = clientData.createElementNS(null, TAG_ACTIVATION_INFO);
		clientData.appendChild(root);
	}

	// -----------------------------------------------------------------------------
	// Append name value pairs
	// -----------------------------------------------------------------------------
	void addClientData(String key, String value)
	{
		// Pairs added before initClientData, or after destroyClientData, are dropped silently.
		if (clientData == null)
			return;

		Element root = clientData.getDocumentElement();

		// Each call appends one tag at the end of the root, so pairs keep their call order and a
		// repeated key produces a separate entry.
		Element tag = clientData.createElementNS(null, TAG_TAG);
		root.appendChild(tag);

		Element name = clientData.createElementNS(null, TAG_NAME);
		tag.appendChild(name);
		name.appendChild(clientData.createTextNode(key));

		Element val = clientData.createElementNS(null, TAG_VALUE);
		tag.appendChild(val);
		val.appendChild(clientData.createTextNode(value));
	}


	// -----------------------------------------------------------------------------
	// Do we have data?
	// -----------------------------------------------------------------------------
	boolean hasClientData()
	{
		// True as soon as initClientData has run, even if no pair was added yet.
		if (clientData == null)
			return false;
		else
			return true;
	}

	// -----------------------------------------------------------------------------
	// Return the client data serialized as UTF-8 XML, or null on failure.
	// -----------------------------------------------------------------------------
	byte[] getClientDataBytes()
	{
		if (clientData == null)
			return null;

		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			DOMWriter writer = new DOMWriter( clientData, out, UTF_8 );
			writer.setWriteDeclaration( true );
			writer.setEncoding( UTF_8 );
			writer.setIndent( true );
			writer.write();
			writer.flush();
			byte[] b = out.toByteArray();

			return b;
		}
		catch (Throwable t)
		{
			// Any Throwable raised while serializing, including an Error, is swallowed and
			// reported only as null, the same result as when there is no data.
			return null;
		}
	}

	// -----------------------------------------------------------------------------
	// Empty the object.
	// -----------------------------------------------------------------------------
	void destroyClientData()
	{
		// Afterwards hasClientData is false and getClientDataBytes returns null until
		// initClientData is called again.
		clientData = null;
	}

	// -----------------------------------------------------------------------------
	// Add a component -
	// -----------------------------------------------------------------------------
	void addComponent( String strComponent )
	{
		// Parsing happens here, once per call; a malformed string still yields a Component, with
		// version 0 or an empty product as defaults.
		components.add( new Component (strComponent ));
	}

	// -----------------------------------------------------------------------------
	// A single component parsed from its colon separated form.
	// -----------------------------------------------------------------------------
	private static class Component
	{
		private String  productString = null;
		private String  tagValue;
		private int     version = 0;

		Component( String item )
		{
			// StringTokenizer skips empty tokens, so idx counts only non-empty fields: for "2::X"
			// the token "X" lands at index 1.
			StringTokenizer st = new StringTokenizer( item, ":" );
			int idx = 0;

			while (st.hasMoreTokens())
			{
				String token = st.nextToken();

				// Tokens arrive in string order, so the platform at index 5 is seen after the
				// product at index 1 and can overwrite it; tokens at indexes 2 to 4 and beyond 5
				// are ignored.
				switch (idx)
				{
					case 5:                     // platform
						if( token.length() == 0)
							// an empty platform string means it match for any
							// identifying platform.
						{
						}
						else
						{
							// A platform equal to DirXMLAct.platformString leaves the parsed
							// product name in place.
							if( token.equals( DirXMLAct.platformString ))
							{
							}
							else
							{
								// this component was made for another platform.
								productString = "";         // fail the match
							}
						}

						break;


					case 0:                     // version
					{
						try
						{
							// A non-numeric version such as "v3" becomes 0, so that component only
							// satisfies requests for version 0 or less.
							version = Integer.parseInt(token);
						}
						catch (NumberFormatException nfe)
						{
							version = 0;
						}
						break;
					}

					case 1:                     // product name
					{
						productString = token;
						break;
					}

				}

				idx++;

			}

			// With fewer than two tokens the product stays null, so it is set to empty to keep the
			// equals call in checkForProduct from failing.
			if( productString == null )
				productString = "";
		}

		String getTagValue()
		{
			return tagValue;
		}

		String getProductString()
		{
			return productString;
		}

		int getVersion()
		{
			return version;
		}

	}

}
