/*
 * Builds one branch of a choose from a required test expression, with the element's children as
 * its body; a null test gives no template.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.WhenTemplate;

import org.w3c.dom.Element;

public class WhenParser
{
    public static Template parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        Object values[] = AttrDef.parseAttributes( parser, elem, whenAttr );
        Expression testExpr = (Expression)values[0];
        if( testExpr == null )
            return null;

        Template templates[] = parser.parseTemplates( elem.getFirstChild(), false );

        return new WhenTemplate( testExpr, templates, elem );
    }

    private static AttrDef whenAttr[] =
    {
        new AttrDef( "test", AttrDef.REQUIRED, null, AttrDef.EXPR )
    };
}
