package com.novell.xml.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
* Interface for all XML parsers in this package.
*/

public interface XMLParser 
{
    /**
    * Parse the byte stream representing the XML document
    * @param inputStream Stream representing the entire contents of the XML document
    * @return The document or null if errors encountered
    */
     
    public Document parse(InputStream inputStream);

    /**
    * Parse the I/O character source representing the XML document
    * @param reader Character source representing the entire contents of the XML document
    * @return The document or null if errors encountered
    */
     
    public Document parse (Reader reader);

    /**
    * Parse the given uri pointing to an XML document
    * @param uri URI representing the source of the XML document
    * @return The document or null if errors encountered
    */
     
    public Document parse(String uri) throws FileNotFoundException, 
                                             IOException, 
                                             MalformedURLException;

    /**
    * Parse the given file representing an XML document
    * @param file File representing the source of the XML document
    * @return The document or null if errors encountered
    */
     
    public Document parse(File file) throws FileNotFoundException;

    /**
    * Parse the given XML input source that represents an XML document
    * @param inSource Contains the XML document contents
    * @return The document or null if errors encountered
    */
     
    public Document parse(InputSource inSource) throws FileNotFoundException, 
                                                       IOException;

    /**
    * Set the context URI for any "contextual" information to be used for
    * the next parse. The targetURI is used to "resolve" the input URI
    * to a fully-qualified URI that can be used to read the input document to be
    * parsed.
    * @param targetURI  Used to resolve any relative URIs found in the text: e.g.
    * base file path, base directory on a server, location of "relative" resources, etc.
    */
    public void setContextURI (String targetURI) throws MalformedURLException;

    /**
    * Indicates if any errors have been encountered during the last parse or not
    * @return true if any errors encountered during the last parse, false otherwise
    */
     
    public boolean anyErrors();

    /**
    * Returns a vector of strings containing error messages generated during
    * the parsing.
    * @return the list of error messages generated during the last parse
    * @see #getErrorMsgString()
    */
     
    public Vector getErrorMsgs();

    /**
    * Returns a string containing the error messages generated during
    * the parsing. Each message is on a separate line.
    * @return the error messages, one per line, generated during the last parse
    * @see #getErrorMsgs()
    */
     
    public String getErrorMsgString();

    /**
    * Sends the errors from the last parse to the output stream that is specified.
    * @param ostream The output stream to use for the error messages
    */
     
    public void reportErrorMsgs(OutputStream ostream);

}
