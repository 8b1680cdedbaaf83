package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 * The &lt;product&gt; element identifies the product wherein the &lt;nds&gt; document is generated.
 * <br><br><b>XML Form:</b>
 * <pre>&lt;!ELEMENT <b>product</b> (#PCDATA)&gt;
 * &lt;!ATTLIST <b>product</b>
 *    version	CDATA
 *    build	 	CDATA
 *    instance  CDATA
 *    asn1id	CDATA
 * &gt;</pre>
 */
public class XDSProductElement extends ElementImpl implements TextParent
{
	private String text;

	XDSProductElement(
		Element myElement,
		DocumentImpl myDocument)
		throws XDSParseException
	{
		super(myElement, myDocument);
		// init must run before parsing: passText appends to text, and a null text would put "null"
		// in front of the content.
		init();
		parseChildNodes();
	}

	XDSProductElement(
		DocumentImpl myDocument,
		Element myParentElement)
	{
		super(myDocument, myParentElement, "product");
	}

	private void init()
	{
		text = "";
	}

	protected void passText(String someText)
	{
		text = new StringBuffer() .append(text) .append(someText) .toString();
	}

	/**
	* Extracts the text string inside this element.
	* @return			The text within the subject element.
	*/
	public String extractText()
	{
		return Lib.TextParent_text(this,text);
	}

	/**
	* Returns the value of the version attribute.
	* @return			The value of the version attribute.
	*/
	public String getVersion()
	{
		return super.attributeValueGet("version");
	}

	/**
	* Returns the value of the asn1id attribute.
	* @return			The value of the asn1id attribute.
	*/
	public String getASN1ID()
	{
		return super.attributeValueGet("asn1id");
	}

	/**
	* Returns the value of the instance attribute.
	* @return			The value of the instance attribute.
	*/
	public String getInstance()
	{
		// Only allowed in document context 0; getVersion and getASN1ID make no such check.
		Lib.CheckContext(document.context,0);
		return super.attributeValueGet("instance");
	}

	/**
	* Returns the value of the build attribute.
	* @return			The value of the build attribute.
	*/
	public String getBuild()
	{
		Lib.CheckContext(document.context,0);
		return super.attributeValueGet("build");
	}

	public void setVersion(String someVersion)
	{
		// version, instance and build go through the setter that takes DTDVersion.V1_1; asn1id is
		// set without a DTD version.
		super.setAttributeValue("version", someVersion, DTDVersion.V1_1);
	}

	public void setInstance(String someName)
	{
		super.setAttributeValue("instance", someName, DTDVersion.V1_1);
	}

	public void setBuild(String someID)
	{
		super.setAttributeValue("build", someID, DTDVersion.V1_1);
	}

	public void setASN1ID(String someID)
	{
		super.attributeValueSet("asn1id",someID);
	}

	/**
	 * Appends textual content to this element.
	 * @param someText String to append as text to this element.
	*/
	public void appendText(String someText)
	{
		Lib.TextParent_appendText(this, someText);
	}
}
