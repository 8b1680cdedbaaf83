package com.novell.nds.dirxml.driver;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.dom.DOMtoSAX;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.ElementImpl;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.sax.SAXtoDOM;
import com.novell.xml.util.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
  * A representation of an XML document.  It can be set from a DOM
  * <CODE>Document</CODE>, a <CODE>String</CODE>, a <CODE>byte</CODE>
  * representation, or a SAX parser with its input source.
  *
  * Get a DOM <CODE>Document</CODE> object using <CODE>getDocument()</CODE>,
  * <CODE>String</CODE> object using <CODE>getDocumentString()</CODE>, or
  * <CODE>byte</CODE> representation using <CODE>getDocumentBytes()</CODE>.
  * No conversion is performed until the requested object is requested.
  */
public class XmlDocument implements Externalizable
{
	/**
	  * Create an empty document, that must be populated by the
	  * <CODE>setDocument</CODE> methods.
	  */
	public XmlDocument()
	{
		super();
	}

	/**
	  * Create a document from a DOM object.
	  */
	public XmlDocument(Document documentDOM)
	{
		super();
		setDocument(documentDOM);
	}

	/**
	  * Create a document from a <CODE>String</CODE>.
	  */
	public XmlDocument(String documentString)
	{
		super();
		setDocument(documentString);
	}

	/**
	  * Create a document from a <CODE>byte</CODE> representation.
	  */
	public XmlDocument(byte[] documentBytes)
	{
		super();
		setDocument(documentBytes);
	}

	/**
	  * Create a document from a SAX parser and its input source.
	 *
	 * @see XmlDocument#setDocument(Parser, InputSource)
	  */public XmlDocument(Parser saxParser, InputSource inputSource)
	{
		super();
		setDocument(saxParser, inputSource);
	}


	/**	
	  * Set the document to a DOM object.
	  */
	public void setDocument(Document documentDOM)
	{
		// Each setter clears the other representations, so exactly one is the source. The getters
		// then derive and cache the others from it.
		this.documentDOM = documentDOM;
		documentString = null;
		documentBytes = null;
		saxParser = null;
		inputSource = null;
	}

	/**	
	  * Set the document object to a <CODE>String</CODE>.
	  */
	public void setDocument(String documentString)
	{
		documentDOM = null;
		this.documentString = documentString;
		documentBytes = null;
		saxParser = null;
		inputSource = null;
	}

	/**	
	  * Set the document object to a <CODE>byte</CODE> representation.
	  */
	public void setDocument(byte[] documentBytes)
	{
		documentDOM = null;
		documentString = null;
		this.documentBytes = documentBytes;
		saxParser = null;
		inputSource = null;
	}

	/**
	  * Set an object to hold a document as a SAX parser and its input source.
	  * The document is only parsed when another representation is requested.
	  */public void setDocument(Parser saxParser, InputSource inputSource)
	{
		documentDOM = null;
		documentString = null;
		documentBytes = null;
		this.saxParser = saxParser;
		this.inputSource = inputSource;
	}

	/**
	  * Replace the document with one read from an
	  * <CODE>InputStream</CODE>.
	  *
	  * @see XMLParser#parse(InputStream)
	  */
	public void readDocument(InputStream input)
	{
		setDocument(getParser().parse(input));
	}

	/**
	  * Replace the document with one read from an
	  * <CODE>InputStream</CODE>, using the given URI as the parser context.
	  *
	  * @see XMLParser#parse(InputStream)
	  */
	public void readDocument(InputStream input, String uri) throws
		MalformedURLException
	{
		// The context URI stays set on the shared parser and also applies to later reads through
		// it.
		getParser().setContextURI(uri);
		setDocument(getParser().parse(input));
	}

	/**
	  * Replace the document with one read from a <CODE>Reader</CODE>.
	  */
	public void readDocument(Reader input)
	{
		setDocument(getParser().parse(input));
	}

	/**
	  * Replace the document with one read from a <CODE>URL</CODE>.
	  */
	public void readDocument(URL inputFile) throws IOException { 
		setDocument(getParser().parse(inputFile.toString()));
	}

	/**
	  * Replace the document with one read from the named location.
	  */
	public void readDocument(String inputFile) throws IOException { 
		setDocument(getParser().parse(inputFile));
	}

	/**
	  * Write this document as a string to an <CODE>OutputStream</CODE>.
	  * The <CODE>Indent</CODE> property controls whether the XML document
	  * is to be formatted. 
	  */
	public void writeDocument( OutputStream outfile, String encoding )
		throws IOException, UnsupportedEncodingException
	{
		XmlWriter writer = getXmlWriter(outfile, encoding);
		writer.setIndent(indent);
		writer.write();
		outfile.flush();
	}

	/**
	  * Write this document as a string.
	  */
	public void writeDocument( Writer outfile )
		throws IOException
	{
		XmlWriter writer = getXmlWriter(outfile);
		writer.setIndent(indent);
		writer.write();
		outfile.flush();
	}

    /**
      * Returns a reference to the DOM object contained in this XmlDocument. 
	  * If it's been created from a SAX parser, it gets parsed.
      */
	public Document getDocument()
	{
		if (documentDOM == null)
		{
			if (saxParser != null) {
				documentDOM = DocumentFactory.newDocument();
				SAXtoDOM sax2dom = new SAXtoDOM(documentDOM);
				saxParser.setDocumentHandler(sax2dom);
				saxParser.setDTDHandler(sax2dom);
				// A parse failure is swallowed and documentDOM stays null, so callers see null
				// rather than an exception.
				try { saxParser.parse(inputSource); }
				catch(SAXException e) { documentDOM = null;}
				catch(IOException e)      { documentDOM = null;}
			} else

            if (documentString != null)
                documentDOM = getParser().parse(new StringReader(documentString));

            else if( documentBytes != null )
            {
                documentDOM =
                getParser().parse(new ByteArrayInputStream( documentBytes ));
            }
        }
        // The parsed DOM is cached, so later calls do not parse again.
        return documentDOM;
    }

	/**
	  * Returns a reference to the DOM object contained in this XmlDocument.
	  * It is namespace enabled (i.e., tags and attributes have structured 
	  * names). If it was not namespace enabled, its namespaces are fetched
	  * from the declarations or it gets cloned.
	  */
	public Document getDocumentNS()
	{
		if (documentDOM == null)
		 	return getDocument();

		// A DOM without XML 2.0 support, or a non-ElementImpl root without a local name, is
		// replaced by a clone. Earlier references to documentDOM then no longer point to the
		// current document.
		if( documentDOM.getImplementation().hasFeature( "XML", "2.0" ) )
		{
			Element e = documentDOM.getDocumentElement();
			if( (e != null) && (e.getLocalName() == null) )
			{
				if (e instanceof ElementImpl)
					((ElementImpl)e).fetchNamespacesFromDecls(true);
				else
					documentDOM = DOMUtil.cloneDocument( documentDOM );
			}
		}
		else
			documentDOM = DOMUtil.cloneDocument( documentDOM );
		return documentDOM;
	}

	/**
	  * Returns the XML document represented as a string object.
	  *
	  * @return Returns null if the object hasn't been properly set.
	  */
	public String getDocumentString()
	{
		if (documentString == null)
		{
			try
			{
				// Bytes become a string with the platform default charset. A DOM is present only
				// when it was the source or was already parsed; in that case the string is rebuilt
				// by serializing the DOM.
				if (documentBytes != null)
					documentString = new String(documentBytes);
				else if (documentDOM == null)
					getDocument();

				// Serializing here honours the indent setting in force on the first call; later
				// calls return the cached string.
				if (documentDOM != null)
				{
					StringWriter s = new StringWriter();
					writeDocument(s);
					documentString = s.toString();
				}
			}
			catch(IOException e)
			{
			}
		}
		return documentString;
	}

    /**
      * Returns the XML document represented as a byte array.
      *
      * @return Returns null if the object hasn't been properly set.
      */
	public byte[] getDocumentBytes(String encoding)
	{
		if (documentBytes == null)
		{
			try
			{
				// Only this path uses encoding to convert a string. Once bytes are cached, a later
				// call with another encoding returns the first result.
				if (documentString != null)
					documentBytes = documentString.getBytes(encoding);
				else if (documentDOM == null)
					getDocument();

				// When a DOM exists it is serialized with the requested encoding and replaces
				// bytes taken from the string.
				if (documentDOM != null)
				{
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					writeDocument(b, encoding);
					documentBytes = b.toByteArray();
				}
			}
			catch(IOException e)
			{
			}
		}
		return documentBytes;
	}


	/**
	  * Returns a programmable SAX parser to the contents of this object. 
	 *
	 * If the object was built from a SAX parser, it will return
	 * the parser itself; otherwise it builds and returns a 
	 * DOMtoSAX parser, with the DOM loaded with the object
	 * contents.
	  */public Parser getDocumentSAX()
	{
		// A parser built here wraps the DOM, so it reflects the document as it was at that moment.
		if (saxParser == null)
		{
			getDocument();
			if( documentDOM != null )
				saxParser = new DOMtoSAX( getDocument() );
		}
		return saxParser;
	}

	/**
	  * Returns input source object to the contents to be parsed by 
	  * the SAX parser. If the object was built from a SAX parser, 
	  * it will return the its input source; otherwise it builds a
	  * new blank one and returns it.
	  */
	public InputSource getDocumentInputSource()
	{
		if (inputSource == null)
			inputSource = new InputSource();
		return inputSource;
	}

	/**
	  * Get an XML writer for this document.
	  */
	public XmlWriter getXmlWriter(OutputStream outfile, String encoding)
		throws UnsupportedEncodingException
	{
		return new DOMWriter(getDocument(), outfile, encoding);
	}

	/**
	  * Get an XML writer for this document.
	  */
	public XmlWriter getXmlWriter(Writer outfile)
	{
		return new DOMWriter(getDocument(), outfile);
	}

	/**
	  * Get the XML parser.
	  */
	public XMLParser getParser()
	{
		// The parser is created once and reused by every read and by getDocument, so error
		// messages gathered by it can build up.
		if (xmlDocParser == null)
			xmlDocParser = XMLParserFactory.newParser();
		return xmlDocParser;
	}

	/**
	  * Get all error messages from the parser used to parse this object. 
	  *
	  * @see XMLParser#getErrorMsgs()
	  */
	public Vector getParserErrorMsgs()
	{
		// An empty result means no parser was ever used.
		if (xmlDocParser == null)
			return new Vector();
		return xmlDocParser.getErrorMsgs();
	}

	/**
	  * Get all error messages from the parser used to parse this object as a
	  * <CODE>String</CODE>. 
	  *
	  * @see XMLParser#getErrorMsgString()
	  */
	public String getParserErrorMsgString()
	{
		if (xmlDocParser == null)
			return "";
		return xmlDocParser.getErrorMsgString();
	}

	/**
	  * Set the indent property, which controls whether the XML document
	  * is to be formatted when written.
	  */
	public void setIndent(boolean indent)
	{
		this.indent = indent;
	}

	/**
	  * Return the value of the indent property, which controls whether the
      * XML document is to be formatted when written.
	  */
	public boolean getIndent()
	{
		return indent;
	}

	/**
	  * Save the object to a stream.
	  */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// A document that cannot be produced is written as a zero-length array so readExternal can
		// spot it.
		byte[] b = getDocumentBytes("UTF-8");
		if (b == null)
			b = new byte[0];
		out.writeObject(b);
	}

	/**
	  * Restore the object from a stream.
	  */
	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException
	{
		byte[] b = (byte[]) in.readObject();
		// A zero-length array is restored as an unset document, matching writeExternal.
		if (b.length == 0)
			b = null;
		setDocument(b);
	}

	/**
	  * The document represented as a DOM object.
	  */
	protected Document documentDOM = null;

	/**
	  * The document represented as a string object.
	  */
	protected String documentString = null;

	/**
	  * The document represented as a byte array.
	  */
	protected byte[] documentBytes = null;

	/**
	  * Specifies if the output XML document is to be formatted.
	  */
	protected boolean indent = false;

	/**
	  * The SAX parser that supplies the document.
	 *
	 * @see XmlDocument#setDocument(Parser, InputSource)
	  */protected Parser saxParser = null;

	/**
	  * Input source used by the SAX parser (above).
	  */
	protected InputSource inputSource = null;

	/**
	  * The parser that read this document.
	  */
	protected XMLParser xmlDocParser = null;
}
