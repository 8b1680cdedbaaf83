package com.novell.xml.parser;

/**
 * Factory for creating objects that implement the XMLParser interface.
 * @see XMLParser
 **/
public final class XMLParserFactory 
{
    /** Empty, private constructor to prevent instantiation */
    private XMLParserFactory () 
    {
    }

    /**
    * Creates a new instance of an XMLParser.
    * @return the newly-created XMLParser instance
    */
    public static XMLParser newParser() 
    {
        // Every call returns a new, independent parser with its own error list.
        return new SAXParserImpl();
    }
}
