/*
 * Handles a strip-space element by reading its required elements attribute and passing the list to
 * the parser with stripping turned on; a null value makes the call do nothing.
 */
package com.novell.xsl.parser;

import org.w3c.dom.Element;

public class StripSpaceParser
{
    public static void parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        Object values[] = AttrDef.parseAttributes( parser, elem, stripSpaceAttr );
        String elements = (String)values[0];
        if( elements == null )
            return;

        parser.parseStrippingList( elem, elements, true );
    }

    private static AttrDef stripSpaceAttr[] =
    {
        new AttrDef( "elements", AttrDef.REQUIRED, null, AttrDef.STRING )
    };
}
