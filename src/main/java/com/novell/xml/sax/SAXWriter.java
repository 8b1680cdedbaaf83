/*
 * Turns SAX 1 parse events into XML text on a Writer: write() registers this object as the
 * parser's document handler and parses the input source, so each callback writes markup straight
 * away. A start tag is left open (startTagOpen) until the next event shows whether to close it
 * with ">" or, for an empty element, "/>". Each startElement saves the children flag, cdataOutput,
 * xmlSpace and a namespace scope through pushState, and each endElement restores them through
 * popState, so the two must stay balanced. Optional indenting writes a newline and tabs before
 * elements, comments and processing instructions, but not after text or under
 * xml:space="preserve".
 */
package com.novell.xml.sax;

import com.novell.io.EncodingStreamWriter;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.NamespaceStack;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.Stack;

import org.w3c.dom.Node;
import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * class to generate text in XML format from a SAX source
 */
public class SAXWriter implements XmlWriter, DocumentCommentHandler {

  /**
   * construct an xml writer
   * @param parser the parser to use
   * @param inputSource the input source
   * @param writer the output writer
   */
  public SAXWriter(Parser parser, InputSource inputSource, Writer writer) {
    // Encoding stays null on this path, so writeDeclaration omits the encoding attribute unless
    // setEncoding is called.
    this.parser = parser;
    this.inputSource = inputSource;
    this.writer = writer;
  }

  /**
   * construct an xml writer
   * @param parser the parser to use
   * @param inputSource the input source
   * @param stream the output stream
   * @param encoding the encoding used for generating the XML
   */
  public SAXWriter(Parser parser, InputSource inputSource,
                   OutputStream stream, String encoding)
    throws UnsupportedEncodingException
  {
    this.parser = parser;
    this.inputSource = inputSource;
    this.encoding = encoding;

    // EncodingStreamWriter is tried first; if it rejects the encoding, the standard
    // OutputStreamWriter is used, and its own UnsupportedEncodingException reaches the caller.
    Writer writer = null;
    try
    {
      writer = new EncodingStreamWriter(stream, encoding);
    }
    catch (UnsupportedEncodingException encEx)
    {
      writer = new OutputStreamWriter(stream, encoding);
    }

    this.writer = writer;
  }

  /**
   * flush output
   */
  public void flush() throws IOException {
    writer.flush();
  }


  /**
   * This method will write out the document contents.  It combines the under
   * lying SAXparser with the sax writer and allows an invocation of
   * <code>parser.parse</code> with <code>this</code> as the <code>DocumentHandler</code>
   * and the appropriate <code>InputSource</code> as specified during construction.
   */
  public void write() throws IOException {
    // Only indentLevel is reset here; startDocument resets the rest of the per-document state once
    // the parser begins.
    indentLevel = 0;
    try {
      parser.setDocumentHandler(this);
      parser.parse(inputSource);
      flush();
    }
    catch (SAXException ex) {
      // Output written before the failure is flushed, then the SAXException is rethrown as an
      // IOException carrying ex.toString(), so write() only declares IOException.
      flush();
      throw new IOException(ex.toString());
    }
  }

  public boolean getWriteDeclaration() {
    return writeDeclaration;
  }

  public void setWriteDeclaration(boolean writeDeclaration) {
    this.writeDeclaration = writeDeclaration;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public boolean getIndent() {
    return indent;
  }

  /* Indenting may not be used for xml documents for which correct
   * whitespace behavior needs to be maintained.  The writer
   * adds new lines and indents for element start and end tags
   * as well as comments and processing instructions partially to
   * be able to display the document in a readable format.
   */

  public void setIndent(boolean indent) {
    this.indent = indent;
  }

  public boolean getStandalone() {
    return standalone;
  }

  public void setStandalone(boolean standalone) {
    this.standalone = standalone;
  }

  public String getDoctypePublic() {
    return doctypePublic;
  }

  public void setDoctypePublic(String doctypePublic) {
    this.doctypePublic = doctypePublic;
  }

  public String getDoctypeSystem() {
    return doctypeSystem;
  }

  public void setDoctypeSystem(String doctypeSystem) {
    this.doctypeSystem = doctypeSystem;
  }

  public boolean getDisableTextEscaping() {
    return disableTextEscaping;
  }

  public void setDisableTextEscaping(boolean disableTextEscaping) {
    this.disableTextEscaping = disableTextEscaping;
  }

  public Collection getCdataSectionElements() {
    return cdataSectionElements;
  }

  public void setCdataSectionElements(Collection cdataSectionElements) {
    // useCdataOutput tests membership with contains() on an ExpandedQName built from each element
    // name.
    this.cdataSectionElements = cdataSectionElements;
  }

  // Implementation of the Document Handler API
  // lastNode and injectWhitespace use DOM node types; lastNode is -1 before the first node.

  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  public void startDocument() throws SAXException {
    try {
      indentLevel = 0;
      firstElement = true;
      // -1 is not TEXT_NODE, so with indenting on, a newline is written even before the first
      // element or DOCTYPE.
      lastNode = -1;
      startTagOpen = false;
      children = false;
      cdataOutput = false;
      // The declaration is written before any other output, because startDocument comes first.
      if (writeDeclaration) {
        writeDeclaration();
      }
    }
    catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void endDocument() throws SAXException {
    try {
      writer.flush();
    }
    catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void startElement(String name, AttributeList attributes)
    throws SAXException
  {
    try {
      // The DOCTYPE is written once, just before the root start tag, and only when doctypeSystem
      // is non-empty; doctypePublic alone writes nothing.
      if (firstElement) {
        if (doctypeSystem != null && doctypeSystem.length() > 0) {
          writeDTD(name);
        }
        firstElement = false;
      }
      // Setting children before pushState saves true for the parent, so the parent's open start
      // tag closes with ">" and its popState later restores true, making endElement write a full
      // end tag.
      children = true;
      pushState();
      closeStartTag();
      // Whitespace is injected with the parent's xmlSpace and depth, since the element's own
      // xml:space and indentLevel are applied after.
      injectWhitespace(Node.ELEMENT_NODE);
      // Only "preserve" selects XML_SPACE_PRESERVE; any other value, such as "default", selects
      // XML_SPACE_DEFAULT; with no attribute the parent's value stays in force.
      String value = attributes.getValue("xml:space");
      if (value != null) {
        xmlSpace = value.equals("preserve") ? XML_SPACE_PRESERVE : XML_SPACE_DEFAULT;
      }
      children = false;
      lastNode = Node.ELEMENT_NODE;
      indentLevel++;
      startTagOpen = true;
      writer.write('<');
      writer.write(name);

      String attrName;
      for (int i=0;i<attributes.getLength();i++) {
        attrName = attributes.getName(i);
        writer.write(' ');
        writer.write(attrName);
        writer.write('=');
        String s = attributes.getValue(i);
        XMLUtil.encodeAttribute(writer, s);
        // "xmlns:foo" binds prefix foo and plain "xmlns" binds the default prefix ""; the binding
        // lives in the scope pushed above and is dropped by popState at the end tag.
        if (XMLUtil.isNamespaceDecl(attrName)) {
          String prefix;
          if (XMLUtil.getPrefix(attrName).length() > 0) {
            prefix = XMLUtil.getLocalName(attrName);
          }
          else {
            prefix = "";
          }
          namespaceStack.add(prefix, new NamespaceName(s));
        }
      }
      // After the loop, so the element's own declarations take part.
      cdataOutput = useCdataOutput(name);
    }
    catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }


  public void endElement(String name) throws SAXException {
    try {
      // No content arrived, so the start tag is still open and closeStartTag ends it with "/>",
      // e.g. <a/>.
      if (!children) {
        closeStartTag();
      }
      else {
        // The end tag is indented by indentLevel-1 tabs, the element's own depth: the root starts
        // at indentLevel 0, is raised to 1, and its end tag gets 0 tabs.
        if (indent && xmlSpace != XML_SPACE_PRESERVE && lastNode != Node.TEXT_NODE) {
          writer.write('\n');
          for (int i=0;i<indentLevel-1;i++) {
            writer.write('\t');
          }
        }
        writer.write("</");
        writer.write(name);
        writer.write('>');
      }
      indentLevel--;
      popState();
      // Setting ELEMENT_NODE lets a following sibling or the parent's end tag receive a newline.
      lastNode = Node.ELEMENT_NODE;
    }
    catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      // Text marks the current element as having content; no whitespace is injected before it, and
      // lastNode TEXT_NODE suppresses the newline before the next tag so mixed content keeps its
      // layout.
      children = true;
      closeStartTag();
      String s = new String(ch, start, length);
      // cdataOutput reflects the innermost open element, as set at the end of startElement and
      // restored by popState.
      if (cdataOutput) {
        XMLUtil.encodeAsCData(writer, s);
      } else {
        if (disableTextEscaping) {
          writer.write(s);
        }
        else {
          XMLUtil.encodeText(writer, s);
        }
      }
      lastNode = Node.TEXT_NODE;
    }
    catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void ignorableWhitespace (char ch[], int start, int length) throws SAXException{
    // Ignorable whitespace is written like ordinary text, so with indenting on it appears
    // alongside the injected newlines and tabs.
    characters(ch, start, length);
  }

  public void processingInstruction(String target, String data)
    throws SAXException
  {
    try {
      // A null or empty target is written as a comment whose text is the data.
      if (target==null || target.length()==0) {
        comment(data);
        return;
      }
      children = true;
      closeStartTag();
      injectWhitespace(Node.PROCESSING_INSTRUCTION_NODE);
      writer.write("<?");
      writer.write(target);
      if (data!=null && data.length()>0) {
        writer.write(' ');
        writer.write(data);
      }
      writer.write("?>");
      lastNode = Node.PROCESSING_INSTRUCTION_NODE;
    }
    catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  //------------------------------------------------------------------
  // Implementation of the DocumentCommentHandler API

  public void comment(String comment) throws SAXException {
    try {
     	children = true;
     	closeStartTag();
      injectWhitespace(Node.COMMENT_NODE);
      writer.write("<!--");
      writer.write(comment);
      writer.write("-->");
      lastNode = Node.COMMENT_NODE;
    }
    catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  //------------------------------------------------------------------
  // Implementation details

  protected void writeDeclaration() throws IOException {
    // Version is always 1.0; standalone is written only as "yes", never "no".
    writer.write("<?xml version=\"1.0\"");
    if (encoding != null && encoding.length() > 0) {
      writer.write(" encoding=\"");
      writer.write(encoding);
      writer.write('"');
    }
    if (standalone) {
      writer.write(" standalone=\"yes\"");
    }
    writer.write("?>");
  }

  protected void writeDTD(String rootElementName) throws IOException {
    if (rootElementName == null || rootElementName.length() == 0) {
      return; // no root element name, no DOCTYPE
    }
    // After a declaration lastNode is still -1, so with indenting on the DOCTYPE starts on a new
    // line.
    injectWhitespace(Node.ELEMENT_NODE);
    writer.write("<!DOCTYPE ");
    writer.write(rootElementName);
    int qchar;
    if (doctypePublic != null && doctypePublic.length() > 0) {
      writer.write(" PUBLIC ");
      // A double quote is used unless the value contains one, then a single quote: a system id a"b
      // is written as 'a"b'.
      qchar = (doctypePublic.indexOf('\"') >= 0) ? '\'' : '"';
      writer.write(qchar);
      writer.write(doctypePublic);
      writer.write(qchar);
      writer.write(' ');
      qchar = (doctypeSystem.indexOf('\"') >= 0) ? '\'' : '"';
      writer.write(qchar);
      writer.write(doctypeSystem);
      writer.write(qchar);
    }
    else {
      writer.write(" SYSTEM ");
      qchar = (doctypeSystem.indexOf('\"') >= 0) ? '\'' : '"';
      writer.write(qchar);
      writer.write(doctypeSystem);
      writer.write(qchar);
    }
    writer.write(" >");
  }

  protected void injectWhitespace(int nodeType) throws IOException {
    // Only element, processing-instruction and comment nodes get whitespace; the tab count is the
    // current indentLevel.
    if (!indent || xmlSpace == XML_SPACE_PRESERVE) {
      return;
    }
    switch (nodeType) {
      case Node.ELEMENT_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
      case Node.COMMENT_NODE:
      if (lastNode != Node.TEXT_NODE) {
        writer.write('\n');
        for (int i=0;i<indentLevel;i++) {
          writer.write('\t');
        }
      }
      break;
    }
  }

  protected void closeStartTag() throws IOException {
    // Clearing the flag first makes repeated calls harmless, so every content callback can call
    // this before writing.
    if (startTagOpen) {
      startTagOpen = false;
      if (children) {
        writer.write('>');
      } else {
        writer.write("/>");
      }
    }
  }

  protected boolean useCdataOutput(String elementName) {
    if (cdataSectionElements != null && !cdataSectionElements.isEmpty()) {
      String prefix, localName;
      // The name is split at its first colon: "x:item" gives prefix "x" and local name "item"; pos
      // > 0 treats a leading colon as no prefix.
      int pos = elementName.indexOf(':');
      if (pos > 0) {
        prefix = elementName.substring(0, pos);
        localName = elementName.substring(pos+1, elementName.length());
      } else {
        prefix = "";
        localName = elementName;
      }
      NamespaceName namespaceName = namespaceStack.getNamespaceName(prefix);
      // A prefix with no binding on namespaceStack never selects CDATA output.
      if (namespaceName == null) {
        return false;
      } else {
        return cdataSectionElements.contains(
          new ExpandedQName(namespaceName, localName, prefix));
      }
    } else {
      return false;
    }
  }

  protected void pushState() {
    // The three values are pushed in this order and popState pops them in reverse, so both methods
    // must change together.
    stateStack.push(children ? Boolean.TRUE : Boolean.FALSE);
    stateStack.push(cdataOutput ? Boolean.TRUE : Boolean.FALSE);
    stateStack.push(xmlSpace == XML_SPACE_DEFAULT
        ? xmlSpaceDefault : xmlSpacePreserve);
    namespaceStack.push();
  }

  protected void popState() {
    namespaceStack.pop();
    xmlSpace = ((Integer) stateStack.pop()).intValue();
    cdataOutput = (((Boolean) stateStack.pop()).booleanValue());
    children = (((Boolean) stateStack.pop()).booleanValue());
  }

  //------------------------------------------------------------------
  // Other implementation details - member variables

  private Locator locator = null;

  private Parser parser;
  private InputSource inputSource;

  private Writer writer;

  private String encoding = null;
  private boolean indent = false;
  private boolean writeDeclaration = false;
  private boolean standalone = false;

  private String doctypePublic = null;
  private String doctypeSystem = null;

  private boolean disableTextEscaping = false;
  private Collection cdataSectionElements = null;

  protected int indentLevel;
  protected boolean firstElement;
  /**
   * Holds a DOM node type constant for the most recent output; injectWhitespace and endElement
   * compare it against TEXT_NODE.
   */
  protected int lastNode;
  protected boolean startTagOpen;
  protected boolean children;
  private boolean cdataOutput;

  protected Stack stateStack = new Stack();
  protected NamespaceStack namespaceStack = new NamespaceStack();

  protected static final int XML_SPACE_DEFAULT = 0;
  protected static final int XML_SPACE_PRESERVE = 1;
  /**
   * Shared boxed values pushed on stateStack; popState unboxes them back into xmlSpace.
   */
  protected static final Integer xmlSpaceDefault
    = new Integer(XML_SPACE_DEFAULT);
  protected static final Integer xmlSpacePreserve
    = new Integer(XML_SPACE_PRESERVE);
  protected int xmlSpace = XML_SPACE_DEFAULT;
}
