/*
 * Parses a variable inside a template and binds it as a template variable. A name already bound in
 * the current template is reported as an illegal shadow and yields no template, so the earlier
 * binding stays.
 */
package com.novell.xsl.parser;

import com.novell.xsl.process.Template;
import com.novell.xsl.process.VariableTemplate;

import org.w3c.dom.Element;

public class TemplateVariableParser
{
    public static Template parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        VariableTemplate template = (VariableTemplate)VariableParser.parse( parser, elem );
        if( template == null )
            return null;

        ParserVariables vars = parser.getVariables();

        if( vars.haveTemplateVariable( template.getName() ) )
        {
            // Illegal shadow
            parser.reportError( elem, XSLTParserException.ILLEGAL_SHADOW,
                                template.getName().getQName() );
            return null;
        }

        vars.bindTemplateVariable( template.getName(), template );

        return template;
    }
}
