/*
 * Builds a processing-instruction template from a required name attribute and the element's
 * children. The name is an attribute value template, so it is kept as an expression for later
 * evaluation. A null name gives no template.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.PITemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;

public class ProcessingInstructionParser
{
    public static Template parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        Object values[] = AttrDef.parseAttributes( parser, elem, piAttr );
        Expression piName = (Expression)values[0];
        if( piName == null )
            return null;

        Template templates[] = parser.parseTemplates( elem.getFirstChild(), false );

        return new PITemplate( piName, templates, elem );
    }

    private static AttrDef piAttr[] =
    {
        new AttrDef( "name", AttrDef.REQUIRED, null, AttrDef.AVT_EXPR )
    };

}
