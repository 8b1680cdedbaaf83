package com.novell.xml.parser;

import com.novell.util.URIResolver;
import com.novell.xml.dom.DocumentImpl;
import com.novell.xml.sax.SAXtoDOM;
import com.novell.xml.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
* A simple class for parsing XML documents.
*/

public class SAXParserImpl implements XMLParser
{
    /**
        * Default constructor for class.
        * <P>
        * Note this constructor throws an unchecked RuntimeException (undeclared) if
        * a SAX parser cannot be created.  See also {@link #constructParser}.
        * @see #constructParser
        **/
    public SAXParserImpl() 
    {
        // Field initializers, including constructParser, have already run, so a missing parser
        // class throws before this point.
        try 
        {
            parser.setLocale(Locale.getDefault());
            parser.setErrorHandler(errorHandler);
        } 
        catch (SAXException ex) 
        {
            // A setup failure is only recorded; it is lost when the first parse clears the list.
            errorList.addElement(ex.getLocalizedMessage());
        }
    } // SAXParserImpl ()

    /***********************************************************************************
         * Parses the byte stream passed in as an XML document. If the parse succeeds,
         * the parsed document is returned, else null is returned as the document.
         * The any errors encountered during the parsing are stored in a vector of strings
         * and these can be obtained through the getErrorMsgs method. A string containing
         * all the error messages from the vector can be returned via the getErrorMsgString
         * method. 
         * 
         * @param istream   the byte stream to parse
         * @return the parsed document or null if the parse failed 
    */
     
    public Document parse(InputStream istream) 
    {
        try 
        {
            // parser is final and is set by constructParser or construction fails, so this branch
            // is defensive only.
            if (parser == null) 
            {
                return (null);
            }
            // Errors and the fatal flag are per parse, so they are reset before every parse rather
            // than once per instance.
            errorList.removeAllElements(); // reset for each parse
            fatalErrorDetected = false;

            InputSource source = new InputSource(istream);
            // With no context URI set the system id is the empty string, so relative references in
            // the document resolve against nothing.
            source.setSystemId((contextURI != null) ? contextURI.toString() : "");

            SAXtoDOM converter;
            if (useConverter != null) 
            {
                // A supplied converter is reused by every parse; without one a new document is
                // built each time.
                converter = useConverter;
            } 
            else 
            {
                converter = new SAXtoDOM (DocumentImpl.newDocument ());
            }

            parser.setDocumentHandler(converter);
            parser.setDTDHandler(converter);
            parser.parse(source);
            
            // Only fatal errors make the result null; recoverable errors and warnings are ignored
            // by the handler below.
            if (!fatalErrorDetected) 
            { // errors?
                return (converter.getResult());
            } 
        } 
        catch (IOException e) 
        {
            errorList.addElement(e.getLocalizedMessage());
        } 
        catch (SAXException ex) 
        {
            errorList.addElement(ex.getLocalizedMessage());
        }

        return (null);
    } // parse (InputStream)

    /***********************************************************************************
        * Parses the character stream passed in as an XML document. If the parse succeeds,
        * the parsed document is returned, else null is returned as the document.
        * The any errors encountered during the parsing are stored in a vector of strings
        * and these can be obtained through the getErrorMsgs method. A string containing
        * all the error messages from the vector can be returned via the getErrorMsgString
        * method.
        * 
        * @param reader   the I/O character stream to parse
        * @return the parsed document or null if the parse failed 
   */

    public Document parse(Reader reader) 
    {
        try 
        {
            if (parser == null) 
            {
                return (null);
            }
            errorList.removeAllElements(); // reset for each parse
            fatalErrorDetected = false;

            InputSource source = new InputSource(reader);
            source.setSystemId((contextURI != null) ? contextURI.toString() : "");

            SAXtoDOM converter;
            if (useConverter != null) 
            {
                converter = useConverter;
            } 
            else 
            {
                converter = new SAXtoDOM (DocumentImpl.newDocument());
            }

            parser.setDocumentHandler(converter);
            parser.setDTDHandler(converter);
            parser.parse(source);
            if (!fatalErrorDetected) 
            { // errors?
                return (converter.getResult());
            } 
        } 
        catch (IOException e) 
        {
            errorList.addElement(e.getLocalizedMessage());
        } 
        catch (SAXException ex) 
        {
             errorList.addElement(ex.getLocalizedMessage());
        }
        return (null);
    } // parse (Reader)

    /***********************************************************************************
         * Parses the URI passed in as an XML document. If the parse succeeds,
         * the parsed document is returned, else null is returned as the document.
         * The any errors encountered during the parsing are stored in a vector of strings
         * and these can be obtained through the getErrorMsgs method. A string containing
         * all the error messages from the vector can be returned via the getErrorMsgString
         * method.
         * 
         * @param docuri   the URI specifying the location of the document
         * @return the parsed document or null if the parse failed 
    */
    public Document parse(String docuri) throws FileNotFoundException,
                                                IOException,
                                                MalformedURLException 
    {
        setContextURI(docuri);

        // setContextURI resolves docuri against the current directory first, so relative paths and
        // plain file names work; the stream opened here is not closed by this method.
        return parse(contextURI.openStream());
    } // parse (String)

    /***********************************************************************************
         * Parses the input source passed in as an XML document. If the parse succeeds,
         * the parsed document is returned, else null is returned as the document.
         * The any errors encountered during the parsing are stored in a vector of strings
         * and these can be obtained through the getErrorMsgs method. A string containing
         * all the error messages from the vector can be returned via the getErrorMsgString
         * method.
         * 
         * @param source   the XML source document
         * @return the parsed document or null if the parse failed 
    */
    public Document parse(InputSource source) throws FileNotFoundException, 
                                                     IOException 
    {
        // A null system id is passed to the resolver as is; the byte stream takes priority over
        // the character stream, which takes priority over the URI.
        setContextURI(source.getSystemId());

        if (source.getByteStream() != null) 
       { // byte stream?
            return parse(source.getByteStream());
        } 
        else if (source.getCharacterStream() != null) 
        { // char stream?
            return parse(source.getCharacterStream());
        } 
        else 
        { // assume URI
            return parse(source.getSystemId());
        }
    } // parse (InputSource)
    /***********************************************************************************
         * Parses the file passed in as an XML document. If the parse succeeds,
         * the parsed document is returned, else null is returned as the document.
         * The any errors encountered during the parsing are stored in a vector of strings
         * and these can be obtained through the getErrorMsgs method. A string containing
         * all the error messages from the vector can be returned via the getErrorMsgString
         * method.
         * 
         * @param sourceFile   The XML source document
         * @return the parsed document or null if the parse failed 
    */
     
    public Document parse(File sourceFile) throws FileNotFoundException 
    {
        try 
        {
            // The file's absolute URL becomes the context URI; a bad URL leaves
            // the previous context URI in place.
            setContextURI(sourceFile.toURL().toString());
        } 
        catch (MalformedURLException e) 
        {
        }

        return parse(new FileInputStream(sourceFile));
    } // parse (File)

    /***********************************************************************************
        * Saves the DOM filter converter to be used to transform the SAX callbacks into
        * a DOM document.
        * 
        * @param converter  the converter to use
    */
     
    public void setConverter(SAXtoDOM converter) 
    {
        useConverter = converter;
    } // setConverter (SAXtoDOM)

    
    /**
    * Sets the context URI to be used for contextual information
    * @param uri  The new context URI value
    */
     
    public void setContextURI(String uri) throws MalformedURLException 
    {
        // uri is resolved against the URL of the current directory, e.g. "a.xml" becomes that
        // directory's URL ending in "a.xml".
        String s1 = URIResolver.resolveURI(uri, XMLUtil.filenameToURL(".").toString());
        contextURI = new URL(s1);
    } // setContextURI

    /**
    * Indicates if any errors have been encountered during the last parse or not
    * @return true if any errors encountered during the last parse, false otherwise
    */
     
    public boolean anyErrors() 
    {
        return !errorList.isEmpty();
    } // anyErrors ()

    /**
    * Returns a vector of strings containing error messages generated during
    * the parsing; the vector is empty if there were none.
    * @return the list of error messages generated during the last parse
    * @see #getErrorMsgString()
    */
     
    public Vector getErrorMsgs() 
    {

        // The live list is returned, so callers see it cleared and refilled by later parses.
        return errorList;

    } // getErrorMsgs ()

    /**
    * Returns a string containing the error messages generated during
    * the parsing or an empty string if there were none. Each message is on a separate line.
    * @return the error messages, one per line, generated during the last parse
    * @see #getErrorMsgs()
    */
     
    public String getErrorMsgString() 
    {

        if (anyErrors()) 
        {
            StringBuffer strbuf = new StringBuffer();
            for (int i = 0; i < errorList.size(); i++) 
            {
                strbuf.append((String) errorList.elementAt(i));
                // A separator goes only between messages, so the string never ends with a newline.
                if (i < (errorList.size() - 1)) 
                {
                    strbuf.append('\n');
                }
            }
            return strbuf.toString();
        } 
        else 
        {
            return "";
        }
    } // getErrorMsgString()

    /**
    * Sends the errors from the last parse to the output stream that is specified.
    * @param ostream The output stream to use for the error messages
    */

    public void reportErrorMsgs(OutputStream ostream) 
    {
        // The writer is flushed but not closed, so the caller's stream stays open.
        PrintWriter writer = new PrintWriter(ostream);

        for (int i = 0; i < errorList.size(); i++) 
        {
            writer.println((String) errorList.elementAt(i));
        }
        writer.flush();
    } // reportErrorMsgs

    private class eHandler extends HandlerBase 
    {
        public void error(SAXParseException e) 
        {
            // Recoverable errors are not reported
        }

        public void fatalError(SAXParseException e) 
        {

            // Format is 'systemId': (line): message, and each part is left out when the parser
            // does not supply it.
            StringBuffer message = new StringBuffer();
            String systemId = e.getSystemId();
            if (systemId != null) 
            {
                message.append('\'');
                message.append(systemId);
                message.append("': ");
            }
            if (e.getLineNumber() != -1) 
            {
                message.append('(');
                message.append(e.getLineNumber());
                message.append("): ");
            }
            message.append(e.getLocalizedMessage());

            errorList.addElement(message.toString());
            // This flag alone makes parse return null even though the parse call itself may
            // complete.
            fatalErrorDetected = true;
        }

        public void warning(SAXParseException e) 
        {
            // We don't report warnings
        }
    };

    private URL contextURI = null;
    private Vector errorList = new Vector(2, 2);
    private final eHandler errorHandler = new eHandler();
    /**
     * Declared after errorHandler and errorList so those are set before the constructor body uses
     * them.
     */
    private final Parser parser = constructParser();
    private boolean fatalErrorDetected = false;
    private SAXtoDOM useConverter = null;

    /**
        * Construct an instance of the SAX parser to use.
        * @return an instance of a SAX parser instantiated via the class named in the
        * com.novell.xml.parser system property if set or via the org.xml.sax.parser 
        * system property or via the default of com.jclark.xml.sax.CommentDriver
        * @throws RuntimeException if a parser instance cannot be instantiated
        **/
    private static Parser constructParser() 
    {
        // Lookup order: com.novell.xml.parser, then org.xml.sax.parser, then the built-in default
        // class name.
        String classname = System.getProperty("com.novell.xml.parser");
       
        if (classname == null) 
        {
            classname = System.getProperty("org.xml.sax.parser");
        }
        if (classname == null) 
        {
            classname = "com.jclark.xml.sax.CommentDriver";
        }
        try 
        {
            Class parserClass = Class.forName(classname);
            return (Parser) parserClass.newInstance();
        } 
        catch (Throwable t) 
        {
            // Any failure, including a class that is not a Parser, becomes an unchecked exception
            // with only the cause's text kept.
            throw new RuntimeException(t.toString());
        }
    } // constructParser()

}
