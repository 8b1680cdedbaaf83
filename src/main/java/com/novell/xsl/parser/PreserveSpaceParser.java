/*
 * Handles a preserve-space element by reading its required elements attribute and passing the list
 * to the parser with stripping turned off; a null value makes the call do nothing.
 */
package com.novell.xsl.parser;

import org.w3c.dom.Element;

public class PreserveSpaceParser
{
    public static void parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        Object values[] = AttrDef.parseAttributes( parser, elem, preserveSpaceAttr );
        String elements = (String)values[0];
        if( elements == null )
            return;

        parser.parseStrippingList( elem, elements, false );
    }

    private static AttrDef preserveSpaceAttr[] =
    {
        new AttrDef( "elements", AttrDef.REQUIRED, null, AttrDef.STRING )
    };
}
