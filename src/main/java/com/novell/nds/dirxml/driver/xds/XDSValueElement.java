/*
 * Wraps one <value> DOM element, either by parsing an existing element or by building a new one.
 * Parsing runs init, parseAttributes and parseChildNodes, then validate, which checks the type
 * string, text, association-ref and component count collected into the fields. Building starts
 * from a new element with an optional type attribute. Callers then append text, base64-encoded
 * bytes or component elements to it. bytes and getType answer from the parsed fields rather than
 * from the DOM.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.xml.util.Base64Codec;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class XDSValueElement extends ElementImpl implements TextParent
{
	private String        typeString;
	private ValueType     valueType;
	private String        text;
	private String        associationRef;
	private int           noOfComponents;
	//
	//	 CONSTRUCTORS
	//

	XDSValueElement(Element valueElement, DocumentImpl myDocument) throws XDSParseException
	{
		super(valueElement, myDocument);
		// init resets the fields first, so parsing starts from empty text and a zero component
		// count, which passText and parseChildElement then add to.
		init();
		parseAttributes();
		parseChildNodes();
		// validate runs last because it reads the type, text, association-ref and count that the
		// steps before it fill in.
		validate();
	}

	XDSValueElement(DocumentImpl myDocument, Element myParentElement, ValueType myType)
	{
		super(myDocument, myParentElement, "value");
		// With a null type, no type attribute is written and valueType stays null.
		if (myType != null)
		{
			valueType = myType;
			element.setAttribute("type", myType.toString());
		}
	}

	private void init()
	{
		text           = "";
		associationRef = null;
		typeString     = null;
		valueType      = null;
		noOfComponents = 0;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 PREPARSING
	//
	///////////////////////////////////////////////////////////////////////////

	protected void passText(String someText) throws XDSParseException
	{
		// Each chunk is appended to what came before, so text delivered as "ab" and then "cd" is
		// kept as "abcd".
		text = new StringBuffer().append(text).append(someText).toString();
	}

	private void validate() throws XDSParseException
	{
		// All checks are skipped unless the owning document has validation turned on.
		if (document.validate)
		{
			// A type string that ValueType.Lookup did not resolve is reported as unsupported; a
			// missing type attribute is reported as missing.
			if (valueType == null)
			{
				if (typeString != null)
				{
					throw new XDSParseException(Errors.UnsupportedType(typeString));
				}
				else
				{
					throwMissingAttributeException("type");
				}
			}
			else if (valueType == ValueType.DN)
			{
				if (associationRef == null && text == null)
				{
					throw new XDSParseException(Errors.NoText("value"));
				}
			}
			else if (valueType == ValueType.STRUCTURED)
			{
				// A structured value needs at least one component child.
				if (noOfComponents < 1)
				{
					throw new XDSParseException(Errors.NoElement("component"));
				}
			}
			else
			{
				// Any other type may carry neither components nor an association-ref, since only
				// structured and DN values use those.
				if (noOfComponents > 0)
				{
					throw new XDSParseException(Errors.ReqTypeStructured());
				}
				if (associationRef != null)
				{
					throw new XDSParseException(Errors.ReqTypeDN());
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 ATTRIBUTES
	//
	///////////////////////////////////////////////////////////////////////////

	private void parseAttributes()
	{
		typeString = attributeValueGet("type");
		// typeString keeps the raw attribute so that validate can tell an unknown type from an
		// absent one.
		valueType  = ValueType.Lookup(typeString);
		associationRef = attributeValueGet("association-ref");
	}

	public String getAssociationRef()
	{
		return Lib.GetValue(this, associationRef);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 TEXT
	//
	///////////////////////////////////////////////////////////////////////////

	public String extractText()
	{
		return Lib.TextParent_text(this, text);
	}

	/**
	 Returns the raw byte array equivalent of the base64 encoded text of this
	 <value> element.  Only an octet <value> yields bytes; otherwise null
	 is returned.

	 @return raw byte array or null
	 */
	public byte[] bytes() throws IOException
	{
		Lib.CheckContext(document.context, 0);
		// Only octet values are decoded from base64; every other type returns null without looking
		// at the text.
		if (valueType == ValueType.OCTET && text != null)
		{
			return Base64Codec.decode(text);
		}
		return null;
	}

	public ValueType getType()
	{
		Lib.CheckContext(document.context, 0);
		return valueType;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 COMPONENT ELEMENT
	//
	///////////////////////////////////////////////////////////////////////////

	public List extractComponentElements()
	{
		return super.childElements();
	}

	protected ElementImpl parseChildElement(Element childElement, String tagName, int position, int noOfElements) throws XDSParseException
	{
		ElementImpl child = null;
		// Only <component> children are wrapped and counted; any other tag yields null.
		if ("component".compareTo(tagName) == 0)
		{
			child = new XDSComponentElement(childElement, document);
			// This count feeds validate's checks for both structured and non-structured values.
			++noOfComponents;
		}
		return child;
	}

	boolean isEmpty()
	{
		return children() == Collections.EMPTY_LIST && text == "";
	}
	///////////////////////////////////////////////////////////////////////////
	//
	//	 CONTRUCTING
	//
	///////////////////////////////////////////////////////////////////////////

	public void setType(ValueType someType)
	{
		setAttributeValue("type", someType);
	}

	public void appendText(String someText)
	{
		Lib.TextParent_appendText(this, someText);
	}

	/**
	 Used to append the raw byte array value of <bytes> to the <value>.  The
	 array will be base64 encoded in the process of appending the bytes.
	 */
	public void appendBytes(byte bytes[], int offset, int length)
	{
		Lib.CheckContext(document.context, 1);
		// A null array is ignored without error.
		if (bytes == null)
		{
			return;
		}
		appendBase64EncodedText(Base64Codec.encode(bytes, offset, length));
	}

	/**
	 Used to append the raw byte array value of <bytes> to the <value>.  The
	 array will be base64 encoded in the process of appending the bytes.
	 */
	public void appendBytes(byte bytes[])
	{
		Lib.CheckContext(document.context, 1);
		if (bytes == null)
		{
			return;
		}
		appendBase64EncodedText(Base64Codec.encode(bytes));
	}

	private void appendBase64EncodedText(char[] encodedData)
	{
		// Each call adds its own text node to the DOM element, so repeated appends place their
		// base64 chunks one after another.
		Text textNode = document.document.createTextNode(String.valueOf(encodedData));
		element.appendChild(textNode);
	}

	public XDSComponentElement appendComponentElement()
	{
		Lib.CheckContext(document.context, 1);
		// The new component is created under this value's DOM element.
		return new XDSComponentElement(document, element);
	}

	public void setAssociationRef(String someRef)
	{
		attributeValueSet("association-ref", someRef);
	}

}
