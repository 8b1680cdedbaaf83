/*
 * Turns a template element into one or more rules in the stylesheet's rule collection. It reads
 * match, mode, name and priority, and parseParams parses and binds the leading param children as
 * template variables. The rest of the content is parsed next, and the two lists are joined with
 * the params first. The template variables collected meanwhile are copied into each rule, and the
 * shared map is reset at the end so the next template starts empty. A union match pattern yields
 * one rule per branch.
 */
package com.novell.xsl.parser;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.pattern.OrPattern;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.process.Mode;
import com.novell.xsl.process.Priority;
import com.novell.xsl.process.Rule;
import com.novell.xsl.process.RuleCollection;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.TemplateRule;
import com.novell.xsl.process.VariableTemplate;
import com.novell.xsl.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplateParser
{
    public static void parse( StylesheetParser parser, Element elem )
            throws XSLTParserException
    {
        RuleCollection ruleCollection = parser.getStylesheet().getTemplateRules();
        // Import precedence is stored on each rule, and duplicate names are checked only against
        // rules of the same precedence.
        int importPriority = parser.getImportPrecedence();

        Object values[] = AttrDef.parseAttributes( parser, elem, templateAttr );

        Mode mode;
        ExpandedQName name = null;
        Template templates[];
        Pattern match = null;
        Collection variables = null;

        // Indexes follow templateAttr: 0 is match, 1 mode, 2 name and 3 priority. With neither
        // match nor name, nothing is added to the rule collection.
        if( values[0] == null && values[2] == null )
        {
            parser.reportError( elem, XSLTParserException.TEMPLATE_NO_NAME_OR_MATCH );
            return;
        }

        if( values[0] != null )
            match = (Pattern)values[0];

        if( values[2] != null )
        {
            name = (ExpandedQName)values[2];

            // Only an existing named rule with the same import precedence is reported, and the new
            // rule is still added after the report.
            Rule existingRule = ruleCollection.getNamedRule( name );
            if( existingRule != null && existingRule.getImportance() == importPriority )
                parser.reportError( elem, XSLTParserException.DUPLICATE_NAME, name.getQName() );
        }

        if( values[1] != null )
        {
            // A mode without a match is reported, but the mode is still kept on the rule.
            if( match == null )
                parser.reportError( elem, XSLTParserException.TEMPATE_MODE_NO_MATCH );
            mode = (Mode)values[1];
        }
        else
            mode = Mode.DEFAULT_MODE;

        // This is null when no priority attribute was given, and TemplateRule receives it as is.
        Priority priority = (Priority)values[3];

        Node child = elem.getFirstChild();

        Template inputTemplates[] = null;

        // If we have params, parse them first
        if( child != null )
        {
            // The one-element array lets parseParams hand back the first child that is not a
            // param, and body parsing starts there.
            Node inoutChild[] = new Node[1];
            inoutChild[0] = child;
            inputTemplates = parseParams( parser, inoutChild );
            child = inoutChild[0];
        }

        // If every child was a param or skippable, child is null here.
        templates = parser.parseTemplates( child, false );

        // Now put them together
        if( inputTemplates != null && inputTemplates.length > 0 )
        {
            if( templates != null && templates.length > 0 )
            {
                // Example: two params and three body templates give a five-element array, with the
                // params at indexes 0 and 1 and the body at 2 to 4.
                Template totalTemplates[] = new Template[inputTemplates.length + templates.length];
                System.arraycopy( inputTemplates, 0, totalTemplates, 0, inputTemplates.length );
                System.arraycopy( templates, 0, totalTemplates,
                                  inputTemplates.length, templates.length );
                templates = totalTemplates;
            }
            else
                templates = inputTemplates;
        }

        // Holds both the params bound in parseParams and any variables bound while the body was
        // parsed.
        variables = parser.getVariables().getTemplateVariables();
        if( variables != null )
            // Copy the collection because it will get cleared when we parse the next template
            variables = new ArrayList( variables );

        // Example: match "a|b" yields two rules, one for a and one for b, sharing name, body,
        // variables, mode, precedence, priority and element number.
        if( match instanceof OrPattern )
        {
            // Must create separate rules with the same contents but different pattern
            Pattern subpatterns[] = ((OrPattern)match).getPatterns();
            Rule rule;

            rule = new TemplateRule( subpatterns[0], name, templates, variables,
                                     mode, importPriority, priority, parser.getElementNumber(), elem );
            ruleCollection.add( rule );

            // Clones take the remaining branches in order, starting with the second.
            for( int i = 1; i < subpatterns.length; i++ )
                ruleCollection.add( rule.cloneForUnion( subpatterns[i] ) );
        }
        else
        {
            ruleCollection.add( new TemplateRule( match, name, templates, variables, mode,
                                                  importPriority, priority, parser.getElementNumber(), elem ) );
        }

        // Clears the bindings so the next template element starts with none.
        parser.getVariables().resetTemplateVariables();
    }

    /**
     * Walks siblings from inoutChildren[0], parsing each param element in the XSLT namespace and
     * binding it as a template variable. It returns the params in document order, or null when
     * there are none. It leaves inoutChildren[0] on the first node that ends the param list, or
     * null if the siblings ran out.
     */
    private static Template[] parseParams( StylesheetParser parser, Node inoutChildren[] )
            throws XSLTParserException
    {
        List parms = new ArrayList();
        Node child = inoutChildren[0];
        ParserVariables variables = parser.getVariables();

        while( child != null )
        {
            Template template = null;
            short type = child.getNodeType();

            switch( type )
            {
                case Node.ELEMENT_NODE:
                    Element elem = (Element)child;
                    ExpandedQName qname = DOMUtil.getExpandedName( elem );

                    // Any element that is not an XSLT param ends the list, even if params follow
                    // it later.
                    if( !qname.namespaceNameEquals( Stylesheet.NAMESPACE ) ||
                        !qname.localPartEquals( "param" ) )
                    {
                        // Done parsing templates
                        inoutChildren[0] = child;

                        if( parms.size() == 0 )
                            return null;

                        Template retVal[] = new Template[parms.size()];
                        parms.toArray( retVal );
                        return retVal;
                    }

                    // The param's own namespace declarations are in scope only while it is parsed.
                    parser.pushNSContext( elem );
                    template = ParamParser.parse( parser, elem );
                    parser.popNSContext();

                    if( template != null )
                    {
                        // A second param with an already bound name is reported and dropped, so
                        // only the first is bound and returned.
                        if( variables.haveTemplateVariable(
                                ((VariableTemplate)template).getName() ) )
                        {
                            parser.reportError( elem, XSLTParserException.ILLEGAL_SHADOW,
                                                ((VariableTemplate)template).getName().getQName() );
                        }
                        else
                        {
                            variables.bindTemplateVariable(
                                    ((VariableTemplate)template).getName(),
                                    (VariableTemplate)template );
                            parms.add( template );
                        }
                    }
                    break;

                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    // Text that Util.stripWhitespaceNode accepts is skipped; any other text or
                    // CDATA ends the list and is left for the body.
                    if( !Util.stripWhitespaceNode( child ) )
                    {
                        // Done parsing templates
                        inoutChildren[0] = child;
                        if( parms.size() == 0 )
                            return null;

                        Template retVal[] = new Template[parms.size()];
                        parms.toArray( retVal );
                        return retVal;
                    }
                    break;

                case Node.PROCESSING_INSTRUCTION_NODE:
                case Node.COMMENT_NODE:
                    // Do nothing, ignore them
                    break;

                // Any other node type also ends the list.
                default:
                    // Done parsing templates
                    inoutChildren[0] = child;
                    if( parms.size() == 0 )
                        return null;

                    Template retVal[] = new Template[parms.size()];
                    parms.toArray( retVal );
                    return retVal;
            }

            child = child.getNextSibling();
        }

        // Reached only when every sibling was a param or skippable, so the body starts at null.
        inoutChildren[0] = child;
        if( parms.size() == 0 )
            return null;

        Template retVal[] = new Template[parms.size()];
        parms.toArray( retVal );
        return retVal;
    }

    /**
     * The order of these entries fixes the indexes read from values in parse.
     */
    private static AttrDef templateAttr[] =
    {
        new AttrDef( "match", AttrDef.OPTIONAL, null, AttrDef.TOP_PATTERN ),
        new AttrDef( "mode", AttrDef.OPTIONAL, null, AttrDef.MODE ),
        new AttrDef( "name", AttrDef.OPTIONAL, null, AttrDef.QNAME ),
        new AttrDef( "priority", AttrDef.OPTIONAL, null, AttrDef.PRIORITY ),
    };
}
