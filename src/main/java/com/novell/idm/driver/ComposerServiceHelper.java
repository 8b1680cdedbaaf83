/*
 * Sends XML documents to named Composer services. Each call creates the service named context +
 * "." + operation through GXSServiceFactory, gives it the shared session table and executes it on
 * a DOM document. The Node and XmlDocument overloads adapt the driver's types to the Document
 * overload, which substitutes a placeholder for a null input. A GXSException yields a null result,
 * which the XmlDocument overload turns into an ERROR status.
 */
package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.driver.xds.util.StatusAttributes;
import com.novell.nds.dirxml.driver.xds.util.XDSUtil;
import com.syrorio.b2b.rt.xmlparser.GNVParser;
import com.syrorio.b2b.rt.xmlparser.IGNVParser;
import com.syrorio.b2b.xs.GXSException;
import com.syrorio.b2b.xs.GXSServiceComponent;
import com.syrorio.b2b.xs.GXSServiceFactory;

import java.io.CharArrayReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

// helper class that channels calls going down to the Composer WebService
// to be executed.
public class ComposerServiceHelper {
	public String mComposerContext;
	/**
	 * Shared by every service this helper creates; the publisher stores its query processor here.
	 */
	Hashtable mComposerSession = new Hashtable();

	protected ComposerServiceHelper(String context) {
		mComposerContext = context;
	}

	public void setContext(String context) {
		mComposerContext = context;
	}

	/**
	 * Serializes the node without an XML declaration and reparses the text into a new Document. It
	 * returns the reply's first child, or null when there is no reply.
	 */
	public Node callComposerService(Node newDoc, String operation) {
		// The call below reparses the node's string form.
		String xml = nodeToString(newDoc);
		Document result = callComposerService(CreateDocFromString(xml),
				operation);
		return result == null ? null : result.getFirstChild();
	}

	/**
	 * Returns null if the transform fails. CreateDocFromString then parses "null" after the
	 * declaration, fails and gives null, so the service gets the placeholder document.
	 */
	private String nodeToString(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (TransformerException e) {
			return null;
		}
	}

	/**
	 * A null XmlDocument is replaced by a placeholder document before the call.
	 */
	public XmlDocument callComposerService(XmlDocument sourceDocument,
			String method) {
		Document doc = null;

		if (sourceDocument == null) { // create a dummy XMLDocument
			String strSrcDoc = "<nds><source>from null XMLDocument</source><output></output></nds>";

			doc = CreateDocFromString(strSrcDoc);
		} else {
			doc = sourceDocument.getDocument();
		}

		Document result = callComposerService(doc, method);
		// A failed call gives no document: it is answered with an error status, as an empty
		// document reads as success.
		if (result == null) {
			XDSResultDocument status = new XDSResultDocument();
			XDSUtil.appendStatus(status, StatusAttributes.factory(StatusLevel.ERROR,
					StatusType.DRIVER_GENERAL, null), "The Composer service "
					+ mComposerContext + "." + method + " returned no document.");
			return status.toXML();
		}
		return new XmlDocument(result);
	}

	/**
	 * For example, context "Ctx" and operation "Execute" create the service "Ctx.Execute". Only
	 * GXSException is caught; any other exception reaches the caller.
	 */
	public Document callComposerService(Document args, String operation) {
		GXSServiceComponent service = null;
		Document result = null;

		try {
			service = (GXSServiceComponent) GXSServiceFactory.createService(mComposerContext + "."
					+ operation);

			((frameworkFactory) (service.getFrameworkFactory()))
					.setSession(mComposerSession);

			if (args == null) {
				String strSrcDoc = "<nds><source>from null Document</source><output></output></nds>";
				args = CreateDocFromString(strSrcDoc);
			}

			// A null args, such as a failed parse, is replaced by the placeholder above, so the
			// service always receives a document.
			result = service.execute(args);
		} catch (GXSException e) {
			System.out.println(e.toString());

			result = null;
		}

		return result;
	}

	/**
	 * Prepends a UTF-8 declaration and parses the text with GNVParser. Any parse error gives null,
	 * which callers treat as no document.
	 */
	public Document CreateDocFromString(String strSrcDoc) {
		IGNVParser parser;
		Document doc = null;

		try {
			String inputAsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ strSrcDoc;

			char inputAsChars[] = inputAsXML.toCharArray();
			CharArrayReader r = new CharArrayReader(inputAsChars);
			parser = new GNVParser(null);
			doc = parser.parseXML(r);
		} catch (Exception ex) {
		}
		return doc;
	}
}
