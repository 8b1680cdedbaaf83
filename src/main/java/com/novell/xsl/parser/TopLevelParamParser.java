/*
 * Parses a top-level param and wraps it with the current import precedence and element number. It
 * registers the result on the stylesheet and also binds it in the parser's global variable
 * bindings.
 */
package com.novell.xsl.parser;

import com.novell.xsl.XSLException;
import com.novell.xsl.process.TopLevelVariableTemplate;
import com.novell.xsl.process.VariableTemplate;

import org.w3c.dom.Element;

public class TopLevelParamParser
{
    public static void parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        VariableTemplate variable = (VariableTemplate)ParamParser.parse( parser, elem );
        if( variable == null )
            return;

        TopLevelVariableTemplate topLevelVariable = new TopLevelVariableTemplate( variable,
                parser.getImportPrecedence(), parser.getElementNumber(), elem );

        try
        {
            parser.getStylesheet().setTopLevelVariable( topLevelVariable );
        }
        catch( XSLException e )
        {
            // A rejection by the stylesheet is reported, but the name is still bound below, so any
            // placeholder for it gets filled.
            parser.reportError( elem, e.getMessage() );
        }
        parser.getVariables().bindTopLevelVariable( variable.getName(), topLevelVariable );
    }
}
