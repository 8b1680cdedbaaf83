/*
 * Builds a with-param template from a name, an optional select expression and the element's
 * content.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.WithParamTemplate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WithParamParser
{
    public static Template parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        Object values[] = AttrDef.parseAttributes( parser, elem, withParamAttr );
        ExpandedQName name = (ExpandedQName)values[0];
        Expression selectExpr = (Expression)values[1];

        // Though the name is declared optional in withParamAttr, a null name still yields no
        // template.
        if( name == null )
            return null;

        Node child = elem.getFirstChild();

        // Unlike VariableParser, select together with content is not reported here, and both go to
        // the template.
        Template templates[] = parser.parseTemplates( child, false );

        return new WithParamTemplate( name, selectExpr, templates, elem );
    }

    private static AttrDef withParamAttr[] =
    {
        new AttrDef( "name", AttrDef.OPTIONAL, null, AttrDef.QNAME ),
        new AttrDef( "select", AttrDef.OPTIONAL, null, AttrDef.EXPR )
    };
}
