// Stand-in for the outside service runtime's XML parser interface
// (com.syrorio.b2b.rt.xmlparser).
package com.syrorio.b2b.rt.xmlparser;

import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public interface IGNVParser {
	Document parseXML(Reader reader) throws IOException, SAXException;
}
