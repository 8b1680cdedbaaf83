package com.novell.nds.dirxml.driver;

import com.novell.xml.dom.DocumentFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Provides the capability of converting between a data in delimited
 * text style of format into an XML style document and vice versa.
 *
 * <p>Delimited text file consists of one or more records in plain text format.
 * This is a simple generic format which is used by many application.  Each record
 * is written on its own line.  Each record consists of one or more fields
 * separated by some other character called the field delimiter.  Each field
 * should match an existing column in a database table.
 * <p>
 * In general, the purpose of delimited text is to describe one table of a relational
 * database.  However, one shortcoming of the format is that it allows different
 * names for individual columns within a record.  Therefore, different records may
 * describe different rows within a single table.  Thus a file containing delimited
 * text is not necessarily data which can be loaded directly into a database table.
 *
 *
 */
public class DelimitedText {

  public static final char FIELD_DELIMITER_COMMA = ',';
  public static final char FIELD_DELIMITER_TAB   = '\t';
  public static final char FIELD_DELIMITER_DEFAULT = FIELD_DELIMITER_COMMA;
  public static final char FIELD_QUOTE = '"';

  /**
   * Element describing input or output using the 'delimited text' format.
   */
  public static final String ROOT_ELEMENT = "delimited-text";

  /**
   * Element describing column naming within a header. Appears as an optional sub-element
   * of a ROOT_ELEMENT.  Data within a ROOT_ELEMENT is expected to appear
   * immediately after the header element.  Presence of the header identifies
   * the input/output as having the first record used for field naming.
   */
  public static final String HEADER_ELEMENT = "header";

  /**
   * Element describing one column name within a HEADER_ELEMENT.  This element
   * is used to provide a single column name.  Multiple columns should appear
   * as multiple field-name elements.
   */
  public static final String FIELD_NAME_ELEMENT = "field-name";

  /**
   * Element describing one record.  This element is a sub-element of ROOT_ELEMENT.
   * Multiple records must appear as multiple record elements at the same level.
   */
  public static final String RECORD_ELEMENT = "record";

  /**
   * Element describing one field containing data for one record in a table.
   * When a record has more fields than there are column names, the extra
   * fields are produced without a name attribute.
   */
  public static final String FIELD_ELEMENT = "field";

  /**
   * Attribute holding the column name associated with a field.
   */
  public static final String FIELD_NAME_ATTR = "name";

  protected char fieldDelimiter = FIELD_DELIMITER_DEFAULT;

  /**
   * list of column names, or null if there are none yet.
   */
  protected String[] columnNames = null;

  protected boolean hasHeaderRow = false;

  /**
   * Construct a DelimitedText instance without specifying input
   * or output context.
   */
  public DelimitedText() {
  }

  /**
   * Construct a DelimitedText instance providing a specific
   * field delimiter character.
   * @param delimiter The field delimiter character.
   */
  public DelimitedText(char delimiter) {

    this.fieldDelimiter = delimiter;
  }
/**
 * Construct a DelimitedText instance providing a specific field delimiter
 * character and whether the first record holds the column names.
 */
public DelimitedText(char delimiter, boolean hasHeaderRow) {

    this.fieldDelimiter = delimiter;
    this.hasHeaderRow = hasHeaderRow;
  }
  /**
   * Construct a templated DelimitedText instance providing a specific
   * field delimiter character.  A template is a list of column names
   * used to name the fields of the input data.
   * @param delimiter The field delimiter character.
   * @param tmpl the list of template column names.
   */
  public DelimitedText(char delimiter, String[] tmpl) {

    this.fieldDelimiter = delimiter;
    // Template names apply only when there is no header row; this constructor leaves hasHeaderRow
    // false.
    this.columnNames = tmpl;
  }

  /**
   * Create a DOM document representing the XML
   * equivalent to the data contained in the given delimited text file.
   * @param fileName the name of a file containing data in delimited text format.
   * @return a DOM Document containing the XML equivalent of the delimited text data.
   * @exception IOException if an I/O error occurs reading the stream
   * @exception DOMException if the document could not be created.
   */
  public Document convertToXML(String fileName) throws IOException, DOMException {

    FileInputStream fis = new FileInputStream(fileName);
    try {
      return convertToXML(fis);
    }
    finally {
      fis.close();
    }
  }

  /**
   * Create a DOM document representing the XML
   * equivalent to the data contained in the given delimited text file.
   * @param is a delimiter-separated data stream.
   * @return a DOM Document containing the XML equivalent of the delimited text data.
   * @exception IOException if an I/O error occurs reading the stream
   * @exception DOMException if the document could not be created.
   */
  public Document convertToXML(InputStream is) throws IOException, DOMException {

    // InputStreamReader without a charset decodes with the platform default encoding.
    return convertToXML(new InputStreamReader(is));
  }

  /**
   * Create a DOM document representing the XML
   * equivalent to the data contained in the given delimited text input stream.
   * @param r a delimiter-separated data Reader.
   * @return a DOM Document containing the XML equivalent of the delimited text data.
   * @exception IOException if an I/O error occurs reading the stream
   * @exception DOMException if the document could not be created.
   */
  public Document convertToXML(Reader r) throws IOException, DOMException {

    return convertToXML(new BufferedReader(r));
  }

  /**
   * Create a DOM document representing the XML
   * equivalent to the data contained in the given delimited text input stream.
   * @param in a delimiter-separated data BufferedReader.
   * @return a DOM Document containing the XML equivalent of the delimited text
   * data.  The top-level element of the produced document is named
   * <code>delimited-text</code>, as defined by DelimitedText.ROOT_ELEMENT.
   * Column names are represented by <code>field-name</code> elements, while
   * data elements are named <code>field</code>.
   * @exception IOException if an I/O error occurs reading the stream
   * @exception DOMException if the document could not be created.
   */
  public Document convertToXML(BufferedReader in) throws IOException, DOMException {

    // The local 'columnNames' holds the names from the header record, or the
    // template names when there is no header record.

    Document doc = DocumentFactory.newDocument();
    Element topElement = doc.createElementNS(null, ROOT_ELEMENT);
    doc.appendChild(topElement);

    String[] record;
    String[] columnNames = null;
    int nrColumns = 0;

    if (hasHeaderRow) {

      // The first line is taken as the column names, so a header input needs at least one line.
      columnNames = readRecord(in);
      nrColumns = columnNames.length;

      Element headerElement = doc.createElementNS(null, HEADER_ELEMENT);
      topElement.appendChild(headerElement);

      for (int col = 0; col < columnNames.length; ++col) {

        Element fieldElement = doc.createElementNS(null, FIELD_NAME_ELEMENT);
        headerElement.appendChild(fieldElement);
        fieldElement.appendChild(doc.createTextNode(columnNames[col]));
      }
    }
    else {

      // Without a header the constructor's template is used; with no template every field is
      // written without a name attribute.
      columnNames = this.columnNames;
      if (columnNames != null) nrColumns = columnNames.length;
    }

    while ((record = readRecord(in)) != null) {

      Element recordElement = doc.createElementNS(null, RECORD_ELEMENT);
      topElement.appendChild(recordElement);

      for (int col = 0; col < record.length; ++col) {

        Element fieldElement = doc.createElementNS(null, FIELD_ELEMENT);
        recordElement.appendChild(fieldElement);
        // Names are matched by position only. With names a,b,c the record "1,2,3,4" gives a fourth
        // field with no name, and "1,2" leaves c unused.
        if (col < nrColumns) fieldElement.setAttributeNS(null, FIELD_NAME_ATTR, columnNames[col]);
        fieldElement.appendChild(doc.createTextNode(record[col]));
      }
    }

    return doc;
  }

  /**
   * Return an array of strings corresponding to the new record read from the reader.
   * @param in	a reader containing delimiter-separated fields.
   * @return	an array of strings containing the next record, null if at end.
   * @exception IOException if reading fails, a quoted field is malformed, or
   * the input ends inside a quoted field.
   */
  protected String[] readRecord(BufferedReader in) throws IOException {
    int prev, index, endIndex, nextIndex;
    Vector v = new Vector();
    // readLine drops the line terminator, so a field spanning lines gets its newline back below.
    String raw = in.readLine();					// get a line or throw exn
    if (raw == null) return null;
    int eol = raw.length();
    index = 0;
        // An empty line yields an empty array, not null, which becomes a record element with no
        // fields.
        while (index < eol)
        {
	    // Each field starts empty; the quoted branch appends several pieces across doubled quotes
	    // and continuation lines.
	    String field = "";                                  // don't recycle fields

	    // A quote opens a quoted field only as the field's first character; elsewhere it is kept
	    // as literal text.
	    if (raw.charAt(index) == FIELD_QUOTE)		// is this a quoted field?
	    {
		prev = index + 1;
		for (;;)
	        {
		    endIndex = raw.indexOf(FIELD_QUOTE,prev);
		    if (endIndex == -1)			// end of string inside quotes?!?!
		    {
			// the quoted field continues on the next line

			field += raw.substring(prev,eol); // get rest here
			// Every line break inside quotes comes back as "\n", whatever terminator the input
			// had.
			field += "\n";			// replace the nl, silently

			raw = in.readLine();		// get a line or throw exn
			// Input ending inside an open quote is reported as EOFException, a subclass of
			// IOException.
			if (raw == null) throw new EOFException();
			eol = raw.length();
			prev = index = 0;		// back to start for next quote
			continue;
		    }

		    // quotes may appear in pairs - one literal quote

		    if (endIndex < eol - 1)             // less than end of raw string
                        if (raw.charAt(endIndex + 1) == FIELD_QUOTE)
		    {
			field += raw.substring(prev,endIndex+1);
			prev = index = endIndex + 2;
			continue;
		    }
		    break;
			}
		// single quote / end of string:
		// end of string would have been caught above
                if ((endIndex < eol - 1) && raw.charAt(endIndex+1) != fieldDelimiter)
			throw new IOException();

		field += raw.substring(prev,endIndex);
		// Skips the closing quote and the delimiter after it; past end of line this simply ends
		// the loop.
		index = endIndex + 2;
		// string = quote field quote delimeter [1]
		// pos =    0     1     2     3
		//
                // prev was one past first quote.  endIndex points to closing quote.
	    }
	    else
	    {
			// An unquoted field runs to the next delimiter or end of line; "a,,b" gives a, an
			// empty field, and b.
			nextIndex = raw.indexOf(fieldDelimiter,index);
                        if (nextIndex == -1) nextIndex = eol;

			if (index != nextIndex) field += raw.substring(index,nextIndex);
			index = nextIndex + 1;
	    }
	    v.addElement(field);
	}

        // The loop consumes a final delimiter without starting a field, so "a,b," would otherwise
        // give two fields instead of three.
        if (eol > 0 && raw.charAt(eol - 1) == fieldDelimiter) {

        // delimiter at end means the next field is empty
      v.addElement("");
    }

    String[] result = new String[v.size()];
    v.copyInto(result);
    return result;
    }

  /**
   * Output the XML structure in the specified document as delimited text.
   * @param doc		the document containing entirely delimited data.
   * @param fileName	the name of the file to be written.
   * @exception IOException if an I/O error was encountered.
   */
  public void convertFromXML(Document doc, String fileName) throws IOException, DOMException {

    FileOutputStream fos = new FileOutputStream(fileName);
    try {
      convertFromXML(doc, fos);
    }
    finally {
      fos.close();
    }
  }

  /**
   * Output the XML structure in the specified document as delimited text.
   * @param doc		the document containing entirely delimited data.
   * @param stream	the stream to be written.
   * @exception IOException if an I/O error was encountered.
   */
  public void convertFromXML(Document doc, OutputStream stream) throws IOException, DOMException {

    // OutputStreamWriter without a charset encodes with the platform default encoding.
    convertFromXML(doc, new OutputStreamWriter(stream));
  }

  /**
   * Convert the XML structure in the specified document to delimited text.
   * @param doc		the document containing entirely delimited data.
   * @param writer	a writer on a delimiter-separated data stream.
   * @exception IOException if an I/O error was encountered.
   */
  public void convertFromXML(Document doc, Writer writer) throws IOException, DOMException {

    // repackage
    BufferedWriter out = new BufferedWriter(writer);
    convertFromXML(doc, out);
    // The BufferedWriter wraps the caller's writer, so it must be flushed before returning; the
    // writer is left open for the caller.
    out.flush();						// don't care about multiple flushes
  }

  /**
   * Convert the XML structure in the specified document to delimited text.
   * @param doc		the document containing entirely delimited data.
   * @param out	a writer on a delimiter-separated data stream.
   * @exception IOException if an I/O error was encountered or the document
   * is malformed.
   */
  public void convertFromXML(Document doc, BufferedWriter out) throws IOException, DOMException {

    Element e = doc.getDocumentElement();
    // Only element children of the root are written; whitespace text between elements is skipped.
    NodeList thisLevel = e.getChildNodes();

    try
    {
      for (int i = 0; i < thisLevel.getLength(); i++)
    	{
    	    Node nd = thisLevel.item(i);
    	    // Header and record elements are written alike, so a header becomes the first output
    	    // line.
    	    if (nd instanceof Element) writeRecord((Element)nd,out);
      }
    }
    catch (ClassCastException cce) {
		throw new IOException();
    }
  }

  /**
   * Convert the XML record element to delimited text.
   * @param r		the record or header element.
   * @param out	a writer on a delimiter-separated data stream.
   * @exception IOException if an I/O error was encountered or the element
   * is not a record or header.
   */
  protected void writeRecord(Element r, BufferedWriter out) throws IOException, DOMException {

    // Only record and header elements are accepted as lines.
    if (r.getNodeName().equals(RECORD_ELEMENT) == false) {
      if (r.getNodeName().equals(HEADER_ELEMENT) == false) {
        throw new IOException();
      }
    }

    NodeList fields = r.getChildNodes();
    boolean needDelimiter = false;

    for (int i = 0; i < fields.getLength(); i++)
    {
      Node nd = fields.item(i);
      if (nd instanceof Element) {
        // The delimiter goes between fields only, never after the last one; a record with no
        // fields gives an empty line.
        if (needDelimiter) out.write(fieldDelimiter);
        writeField((Element)nd,out);
        needDelimiter = true;
      }
    }
    // newLine writes the platform line separator.
    out.newLine();
  }

  /** Write one xml field to the output stream.
   * The text value of the field is enclosed in quotes when it contains
   * a quote, the field delimiter or a newline.
   */
  protected void writeField(Element f, BufferedWriter out) throws IOException, DOMException {

    if (f.getNodeName().equals(FIELD_ELEMENT) == false) {
      if (f.getNodeName().equals(FIELD_NAME_ELEMENT) == false) {

        throw new IOException();
      }
    }
    NodeList text = f.getChildNodes();
    // All text children are joined, so a value split over several Text nodes is written whole.
    String s = "";				// will pick up the text
    for (int i = 0; i < text.getLength(); i++)
    {
      Text textNode = (Text)text.item(i);
      s += textNode.getData();
    }
     out.write(quoteIfNeeded(s));
  }

  /** Return the string with quotes inserted if necessary.
   * Spin through the string to find double-quotes.
   * Each pass through the loop finds the next double-quote
   * in the input string.  It inserts the input string from
   * after the last double quote found [ie. at prev] through
   * the quote [through until].  An additional quote is then
   * appended.  prev and until are updated.
   * On loop exit, the rest of the field is appended and the
   * field is closed with a quote to enforce its boundaries.
   */
  protected String quoteIfNeeded(String inString) {
    // Quoting happens only when needed; an empty value is written as nothing and reads back as an
    // empty field.
    if (inString.indexOf(FIELD_QUOTE) == -1
    && inString.indexOf(fieldDelimiter) == -1
    && inString.indexOf("\n") == -1) return inString;

    int prev = 0;
    int until;
    String result = "\"";		// put a starting quote here

    // For say "hi" the result is "say ""hi""": each quote is doubled and the whole value is
    // wrapped.
    while ((until = inString.indexOf(FIELD_QUOTE,prev)) != -1)
    {
      result += inString.substring(prev,until+1);
      result += '"';		// two quotes means one literal quote in a quoted field
      prev = until + 1;		// get past matching quote, if there were one
    }
    if (prev < inString.length()) result += inString.substring(prev);
    result += '"';		// need final quote

    return result;
  }

}
