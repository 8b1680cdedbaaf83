/*
 * Builds a value-of template from a required select expression and an optional
 * disable-output-escaping flag; a null select gives no template.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.ValueOfTemplate;

import org.w3c.dom.Element;

public class ValueOfParser
{
    public static Template parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        Object values[] = AttrDef.parseAttributes( parser, elem, valueOfAttr );
        Expression selectExpr = (Expression)values[0];
        if( selectExpr == null )
            return null;

        // Any nonzero value disables output escaping; the default is 0.
        int escape = ((Integer)values[1]).intValue();

        // Any child node is reported as invalid content, and the template is still returned.
        if( elem.hasChildNodes() )
            parser.reportError( elem, XSLTParserException.INVALID_CONTENT );

        return new ValueOfTemplate( selectExpr, escape != 0, elem );
    }

    private static AttrDef valueOfAttr[] =
    {
        new AttrDef( "select", AttrDef.REQUIRED, null, AttrDef.EXPR ),
        new AttrDef( "disable-output-escaping", AttrDef.OPTIONAL, 0,
                     new String[] { "no", "yes" } )
    };
}
