/*
 * Builds a text template from the joined values of a text element's text and CDATA children, with
 * an optional flag that turns off output escaping.
 */
package com.novell.xsl.parser;

import com.novell.xsl.process.Template;
import com.novell.xsl.process.TextTemplate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TextParser
{
    public static Template parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        Object values[] = AttrDef.parseAttributes( parser, elem, textAttr );
        // Any nonzero value disables output escaping in the template; the default is 0.
        int escape = ((Integer)values[0]).intValue();

        Node child = elem.getFirstChild();

        // An element with no text children yields an empty string.
        StringBuffer buf = new StringBuffer();
        // Example: the children "a", CDATA "b", a comment and "c" give "abc". Elements and other
        // node types are reported, but the loop goes on and the remaining text is still kept.
        while( child != null )
        {
            short type = child.getNodeType();

            switch( type )
            {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    String value = child.getNodeValue();
                    buf.append( value );
                    break;

                case Node.ELEMENT_NODE:
                    parser.reportError( elem, child, XSLTParserException.INVALID_CONTENT );
                    break;

                case Node.PROCESSING_INSTRUCTION_NODE:
                case Node.COMMENT_NODE:
                    // Ignore them
                    break;

                default:
                    parser.reportError( elem, child, XSLTParserException.INVALID_CONTENT );                    
            }

            child = child.getNextSibling();
        }

        return new TextTemplate( buf.toString(), escape != 0, elem );
    }

    private static AttrDef textAttr[] =
    {
        new AttrDef( "disable-output-escaping", AttrDef.OPTIONAL, 0,
                     new String[] { "no", "yes" } )
    };
}
