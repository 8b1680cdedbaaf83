// Stand-in for the outside service runtime's XML parser (com.syrorio.b2b.rt.xmlparser): parses
// with the JDK's DOM parser.
package com.syrorio.b2b.rt.xmlparser;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GNVParser implements IGNVParser {
	private EntityResolver resolver;

	/**
	 * A null resolver leaves entity resolution to the JDK parser.
	 */
	public GNVParser(EntityResolver resolver) {
		this.resolver = resolver;
	}

	public Document parseXML(Reader reader) throws IOException, SAXException {
		DocumentBuilder builder;

		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		if (resolver != null) {
			builder.setEntityResolver(resolver);
		}
		return builder.parse(new InputSource(reader));
	}
}
