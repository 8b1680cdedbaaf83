/*
 * Builds a variable template from a required name, an optional select expression and the element's
 * content; a null name gives no template.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.VariableTemplate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VariableParser
{
    public static Template parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        Object values[] = AttrDef.parseAttributes( parser, elem, variableAttr );
        ExpandedQName name = (ExpandedQName)values[0];
        Expression selectExpr = (Expression)values[1];
        if( name == null )
            return null;

        Node child = elem.getFirstChild();

        // Giving both select and content is reported, yet both are still passed on to the
        // template.
        if( selectExpr != null )
        {
            if( child != null )
                parser.reportError( elem, XSLTParserException.VARIABLE_SELECT_AND_CONTENT );
        }

        // Content is parsed whether or not select is present.
        Template templates[] = parser.parseTemplates( child, false );

        return new VariableTemplate( name, selectExpr, templates, elem );
    }

    private static AttrDef variableAttr[] =
    {
        new AttrDef( "name", AttrDef.REQUIRED, null, AttrDef.QNAME ),
        new AttrDef( "select", AttrDef.OPTIONAL, null, AttrDef.EXPR )
    };
}
