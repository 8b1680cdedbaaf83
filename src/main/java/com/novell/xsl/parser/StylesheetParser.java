package com.novell.xsl.parser;

import com.novell.util.URIResolver;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.FunctionLibrary;
import com.novell.xml.xpath.NamespaceContext;
import com.novell.xml.xpath.WildcardName;
import com.novell.xml.xpath.XPathException;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;
import com.novell.xsl.extensions.AssignVariableTemplate;
import com.novell.xsl.extensions.BadExpression;
import com.novell.xsl.extensions.BadTemplate;
import com.novell.xsl.extensions.TraceMessageTemplate;
import com.novell.xsl.pattern.OrPattern;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.process.BuiltInTemplateRule;
import com.novell.xsl.process.ElementMatch;
import com.novell.xsl.process.FallbackTemplate;
import com.novell.xsl.process.FallbackTemplatesTemplate;
import com.novell.xsl.process.IdentityExpr;
import com.novell.xsl.process.LiteralElementTemplate;
import com.novell.xsl.process.Mode;
import com.novell.xsl.process.ProcessException;
import com.novell.xsl.process.ProcessingEnv;
import com.novell.xsl.process.Rule;
import com.novell.xsl.process.RuleCollection;
import com.novell.xsl.process.SortKey;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.TemplateRule;
import com.novell.xsl.process.TextTemplate;
import com.novell.xsl.process.ValueOfTemplate;
import com.novell.xsl.process.VariablePlaceholder;
import com.novell.xsl.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parses a stylesheet document into the rules, keys, variables and other definitions of a
 * Stylesheet. Each XSLT element is handed to the parser of its own (a static
 * parse(StylesheetParser, Element)); this class dispatches the elements, handles xsl:import and
 * xsl:include, and resolves names against the namespace context of the element being parsed.
 */
public class StylesheetParser implements NamespaceContext
{
    public StylesheetParser( Stylesheet stylesheet, FunctionLibrary lib, boolean brokenMode )
    {
        this.stylesheet = stylesheet;

        // Both parsers share this parser's variables and use it as their namespace context.
        // Prefixes in expressions therefore resolve against whatever element is on top of
        // nsContexts at parse time.
        xpathParser = new ExpressionParser( this, variables, lib, this );
        xpathParser.setBrokenMode( brokenMode );

        patternParser = new PatternParser( this, variables, lib, this );
        patternParser.setBrokenMode( brokenMode );
    }

    /**
     * Adds the built-in template rules, with the lowest import precedence and in every mode.
     *
     * @param nsContextNode the namespace context of the rules
     */
    public void setBuiltInDefinitions( Node nsContextNode ) throws XSLTParserException
    {
        RuleCollection rules = stylesheet.getTemplateRules();

        try
        {
            // *|/ : process the children
            Pattern patterns[] = ((OrPattern)patternParser.parsePattern( "*|/", true )).getPatterns();
            // The union's first pattern goes into the rule, and addRule clones the rule for each
            // further pattern. The casts hold because each string here is a union.
            addRule( rules, new BuiltInTemplateRule( patterns[0], BUILT_IN_PRECEDENCE, null, 0,
                                                     nsContextNode ), patterns );

            // text()|@* : copy the string value
            patterns = ((OrPattern)patternParser.parsePattern( "text()|@*", true )).getPatterns();
            Template copyValue[] = { new ValueOfTemplate( new IdentityExpr(), false, nsContextNode ) };
            addRule( rules, new TemplateRule( patterns[0], null, copyValue, null, Mode.ANY_MODE,
                                              BUILT_IN_PRECEDENCE, null, 0, nsContextNode ), patterns );

            // processing-instruction()|comment() : nothing
            patterns = ((OrPattern)patternParser.parsePattern(
                    "processing-instruction()|comment()", true )).getPatterns();
            // With no templates, the rule matches and produces nothing.
            addRule( rules, new TemplateRule( patterns[0], null, null, null, Mode.ANY_MODE,
                                              BUILT_IN_PRECEDENCE, null, 0, nsContextNode ), patterns );
        }
        catch( XPathParserException e )
        {
            // Only the message is kept. The pattern strings are fixed, so this is reached only if
            // the pattern parser rejects them.
            throw new XSLTParserException( e.getMessage() );
        }
    }

    /**
     * Parses a stylesheet document: imported stylesheets first, then the stylesheet's own
     * top-level elements together with those of the stylesheets it includes.
     *
     * @param xsl the stylesheet document
     * @param baseURI the URI relative xsl:import and xsl:include references resolve against
     */
    public void parse( Document xsl, URL baseURI ) throws XSLTParserException
    {
        Element root = xsl.getDocumentElement();
        // A document without an element is reported, and nothing else is parsed.
        if( root == null )
        {
            reportError( xsl, XSLTParserException.NO_DOCUMENT_ELEMENT );
            return;
        }

        // Marking the top document's URI as open makes an import or include of it circular. A null
        // baseURI is not recorded.
        if( baseURI != null )
            openURIs.add( baseURI.toString() );

        parseStylesheet( root, baseURI );

        // Every name still bound to a placeholder was referenced but never declared.
        Collection globals = variables.getTopLevelVariables();
        if( globals != null )
        {
            for( Iterator iter = new ArrayList( globals ).iterator(); iter.hasNext(); )
            {
                Object variable = iter.next();
                if( variable instanceof VariablePlaceholder )
                    reportError( root, XSLTParserException.VARIABLE_NOT_DEFINED,
                                 ((VariablePlaceholder)variable).getName().getQName() );
            }
        }
    }

    public Stylesheet getStylesheet()
    {
        return stylesheet;
    }

    /**
     * The import precedence of the stylesheet being parsed; higher values win.
     */
    public int getImportPrecedence()
    {
        // Stylesheet precedences start at 1. They rise in the order in which stylesheets finish
        // their imports; 0 belongs to the built-in rules.
        return importPrecedence;
    }

    /**
     * The position of the top-level element being parsed, counted over the whole stylesheet.
     */
    public int getElementNumber()
    {
        // Counts from 1 over all stylesheets, with imported ones numbered first, and is never
        // reset. It goes with the precedence into rules and strip entries.
        return elementNumber;
    }

    public ParserVariables getVariables()
    {
        return variables;
    }

    public ExpressionParser getXPathParser()
    {
        return xpathParser;
    }

    public PatternParser getPatternParser()
    {
        return patternParser;
    }

    public boolean isForwardsCompatibleMode()
    {
        return forwardsCompatible;
    }

    /**
     * Scratch objects kept for the duration of a parse, for example by DecimalFormatParser.
     */
    public Object getNamedObject( String name )
    {
        return namedObjects.get( name );
    }

    public void setNamedObject( String name, Object value )
    {
        namedObjects.put( name, value );
    }

    public void pushNSContext( Node node )
    {
        // Each push is matched by a pop in the same method. Only the top entry is read.
        nsContexts.push( node );
    }

    public void popNSContext()
    {
        // Popping an empty stack throws EmptyStackException.
        nsContexts.pop();
    }

    /**
     * Resolves a prefix in the current namespace context. No prefix, or a prefix that is not
     * declared, gives the null namespace.
     */
    public NamespaceName getNamespaceName( String prefix )
    {
        // Before any element is pushed, every prefix gives the null namespace.
        if( prefix == null || prefix.length() == 0 || nsContexts.empty() )
            return NamespaceName.NULL_NAMESPACE;

        String uri = DOMUtil.getURIforNSPrefix( prefix, (Node)nsContexts.peek() );
        // A null URI is taken to mean that the prefix is not declared.
        return ( uri == null ) ? NamespaceName.NULL_NAMESPACE : new NamespaceName( uri );
    }

    /**
     * Expands a QName in the current namespace context; as in XPath, an unprefixed name is in no
     * namespace. An undeclared prefix (spe17) or an invalid QName (spe18) is reported.
     */
    public ExpandedQName getExpandedName( String qname )
    {
        // An invalid name is reported but still returned, in the null namespace, so parsing can go
        // on.
        if( !XMLUtil.isQName( qname ) )
        {
            reportNameError( XSLTParserException.INVALID_QNAME, qname );
            return new ExpandedQName( NamespaceName.NULL_NAMESPACE, qname );
        }

        String prefix = XMLUtil.getPrefix( qname );
        String localPart = XMLUtil.getLocalName( qname );
        // The default namespace is not consulted: "a" under xmlns="u" is still in no namespace.
        if( prefix.length() == 0 )
            return new ExpandedQName( NamespaceName.NULL_NAMESPACE, localPart );

        NamespaceName namespace = getNamespaceName( prefix );
        // The name keeps its local part and prefix, but under ExpandedQName.UNKNOWN_NAMESPACE
        // rather than the null namespace.
        if( namespace.isEmpty() )
        {
            reportNameError( XSLTParserException.NO_NAMESPACE_URI, prefix );
            namespace = new NamespaceName( ExpandedQName.UNKNOWN_NAMESPACE );
        }

        return new ExpandedQName( namespace, localPart, prefix );
    }

    /**
     * Parses a sequence of sibling nodes, the content of a template or instruction, into
     * templates. Variables declared in the content are local to it, except in the body of
     * xsl:template, whose variables TemplateParser collects for its rule.
     *
     * @param firstChild the first node of the content, may be null
     * @param forEach true for the content of xsl:for-each, where a misplaced xsl:sort must occur
     *     first (spe3)
     * @return the templates, never null
     */
    public Template[] parseTemplates( Node firstChild, boolean forEach ) throws XSLTParserException
    {
        if( firstChild == null )
            return new Template[0];

        Node parent = firstChild.getParentNode();
        // The parent is the element that owns the content. Only the content of xsl:template is
        // left unscoped here.
        boolean scoped = !isXSLElement( parent, "template" );
        if( scoped )
            variables.pushTemplateVariables();

        List templates = new ArrayList();
        for( Node child = firstChild; child != null; child = child.getNextSibling() )
        {
            Template template = null;

            switch( child.getNodeType() )
            {
                case Node.ELEMENT_NODE:
                    // forEach matters only when an xsl:sort appears among these children.
                    template = parseInstruction( (Element)child, forEach );
                    break;

                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    // Whitespace-only text is dropped unless xml:space="preserve" is in scope.
                    if( !Util.stripWhitespaceNode( child ) )
                        template = new TextTemplate( child.getNodeValue(), false, parent );
                    break;

                default:
                    // Comments and processing instructions are ignored.
                    break;
            }

            // Null results are left out: errors, xsl:fallback, and ignored nodes.
            if( template != null )
                templates.add( template );
        }

        if( scoped )
            variables.popTemplateVariables();

        Template result[] = new Template[templates.size()];
        templates.toArray( result );
        return result;
    }

    /**
     * Parses xsl:sort.
     */
    public SortKey parseSortElement( Element sort ) throws XSLTParserException
    {
        // The values come in sortAttr order: 0 select, 1 lang, 2 data-type, 3 order, 4 case-order.
        Object values[] = AttrDef.parseAttributes( this, sort, sortAttr );

        for( Node child = sort.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            short type = child.getNodeType();
            // Element children and non-whitespace text are not allowed, and only the first one is
            // reported. Comments and processing instructions pass.
            if( type == Node.ELEMENT_NODE
                || ( ( type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE )
                     && !XMLUtil.isXMLWhitespace( child.getNodeValue() ) ) )
            {
                reportError( sort, child, XSLTParserException.INVALID_CONTENT );
                break;
            }
        }

        // The arguments are select, order, lang, data-type and case-order, taken from sortAttr
        // indexes 0, 3, 1, 2 and 4.
        return new SortKey( (Expression)values[0], (Expression)values[3], (Expression)values[1],
                            (Expression)values[2], (Expression)values[4] );
    }

    /**
     * Expands a whitespace-separated list of QNames against the element owning the attribute.
     * Unprefixed names are in no namespace, except in cdata-section-elements, where the default
     * namespace applies.
     *
     * @return a collection of ExpandedQNames
     */
    public Collection parseQNames( Attr attr, String value ) throws XSLTParserException
    {
        Element owner = attr.getOwnerElement();
        // This is decided by the attribute name alone, whatever element owns the attribute.
        boolean useDefault = attr.getName().equals( "cdata-section-elements" );
        List names = new ArrayList();

        // StringTokenizer skips empty tokens, so runs of whitespace or a blank value give no extra
        // names.
        StringTokenizer tokens = new StringTokenizer( value, WHITESPACE );
        while( tokens.hasMoreTokens() )
        {
            String qname = tokens.nextToken();
            if( !XMLUtil.isQName( qname ) )
            {
                // An invalid name is reported and skipped, and the remaining names are still read.
                reportError( attr, XSLTParserException.INVALID_QNAME, qname );
                continue;
            }

            String prefix = XMLUtil.getPrefix( qname );
            String localPart = XMLUtil.getLocalName( qname );
            if( prefix.length() == 0 && !useDefault )
            {
                names.add( new ExpandedQName( NamespaceName.NULL_NAMESPACE, localPart ) );
                continue;
            }

            // An unprefixed name in cdata-section-elements looks up the default namespace with
            // prefix "".
            String uri = DOMUtil.getURIforNSPrefix( prefix, owner );
            if( uri == null )
            {
                // Without a default namespace declaration, an unprefixed name gets the URI ""
                // instead of an error.
                if( prefix.length() != 0 )
                {
                    reportError( attr, XSLTParserException.NO_NAMESPACE_URI, prefix );
                    continue;
                }
                uri = "";
            }
            names.add( new ExpandedQName( new NamespaceName( uri ), localPart, prefix ) );
        }

        return names;
    }

    /**
     * Resolves a whitespace-separated list of namespace prefixes against an element; "#default"
     * stands for the default namespace.
     */
    public NamespaceName[] parseElementPrefixes( Element elem, String prefixes )
            throws XSLTParserException
    {
        List names = new ArrayList();

        StringTokenizer tokens = new StringTokenizer( prefixes, WHITESPACE );
        while( tokens.hasMoreTokens() )
        {
            String prefix = tokens.nextToken();
            if( prefix.equals( "#default" ) )
            {
                // "#default" with no default namespace declared gives the null namespace, not an
                // error.
                String uri = DOMUtil.getURIforNSPrefix( "", elem );
                names.add( ( uri == null ) ? NamespaceName.NULL_NAMESPACE : new NamespaceName( uri ) );
                continue;
            }

            String uri = DOMUtil.getURIforNSPrefix( prefix, elem );
            // An undeclared prefix is reported and left out, so the result may have fewer entries
            // than there are tokens.
            if( uri == null )
                reportError( elem, XSLTParserException.NO_NAMESPACE_URI, prefix );
            else
                names.add( new NamespaceName( uri ) );
        }

        NamespaceName result[] = new NamespaceName[names.size()];
        names.toArray( result );
        return result;
    }

    /**
     * Adds the name tests of xsl:strip-space or xsl:preserve-space to the stylesheet's strip list.
     */
    public void parseStrippingList( Element elem, String nameTests, boolean strip )
            throws XSLTParserException
    {
        StringTokenizer tokens = new StringTokenizer( nameTests, WHITESPACE );
        while( tokens.hasMoreTokens() )
        {
            try
            {
                // Each name test is stored with the current precedence and element number.
                stylesheet.getStripList().add(
                        new ElementMatch( new WildcardName( tokens.nextToken(), this ), strip,
                                          importPrecedence, elementNumber ) );
            }
            catch( XPathException e )
            {
                // The token was consumed before WildcardName threw, so the loop goes on with the
                // next name test.
                reportError( elem, e.getMessage() );
            }
        }
    }

    /**
     * Reports an error without a location.
     */
    public void reportError( String msg ) throws XSLTParserException
    {
        report( null, msg, null );
    }

    /**
     * @param keyOrMsg a key of the parser messages, or a message that is reported as it is
     */
    public void reportError( Node node, String keyOrMsg ) throws XSLTParserException
    {
        report( node, keyOrMsg, null );
    }

    public void reportError( Node node, String key, String arg ) throws XSLTParserException
    {
        report( node, key, new String[] { arg } );
    }

    /**
     * Reports a child that is not allowed in its parent; the child gives the location.
     */
    public void reportError( Node parent, Node child, String key ) throws XSLTParserException
    {
        // The message arguments are the child's name first, then the parent's name.
        report( child, key, new String[] { child.getNodeName(), parent.getNodeName() } );
    }

    /**
     * Reports an attribute value that is not allowed (spe19); in forwards-compatible mode an
     * optional attribute is ignored silently.
     */
    public void reportInvalidAttributeValue( Element elem, String attr, boolean required,
                                             String quotedValue )
            throws XSLTParserException
    {
        // A required attribute is reported even in forwards-compatible mode.
        if( forwardsCompatible && !required )
            return;

        report( elem, XSLTParserException.INVALID_ATTRIBUTE_VALUE,
                new String[] { attr, quotedValue } );
    }

    /**
     * Handles an expression in an attribute that does not parse. In forwards-compatible mode the
     * error is deferred to run time: a BadExpression is returned that reports it when evaluated.
     * Otherwise the error is reported (spe20) and null returned, as it is for patterns.
     *
     * @return the object to store in place of the expression
     */
    public Object reportAttributeExpressionError( Element elem, String attr,
                                                  XPathParserException e )
            throws XSLTParserException
    {
        // Pattern attributes never get a BadExpression, so their errors are reported even in
        // forwards-compatible mode.
        if( forwardsCompatible && !isPatternAttribute( elem, attr ) )
            return new BadExpression( e.getMessage() );

        report( elem, XSLTParserException.ATTRIBUTE_EXPR_ERROR,
                new String[] { attr, e.getMessage() } );
        // Null is returned only after the error handler accepted the report without throwing.
        return null;
    }

    // Private methods

    /**
     * Parses a stylesheet element, or a literal result element standing for a whole stylesheet,
     * with everything it imports and includes.
     */
    private void parseStylesheet( Element root, URL base ) throws XSLTParserException
    {
        List imports = new ArrayList();
        List declarations = new ArrayList();

        // Any other document element is a simplified stylesheet. It keeps the current mode;
        // parseLiteralElement reads its xsl:version.
        if( isStylesheetElement( root ) )
            collectTopLevel( root, base, imports, declarations );
        else
            declarations.add( new TopLevelEntry( root, null, forwardsCompatible, true ) );

        // Imports come first, so each imported stylesheet (and what it imports) gets a lower
        // precedence than the importing one, and later imports a higher one than earlier imports.
        for( Iterator iter = imports.iterator(); iter.hasNext(); )
        {
            TopLevelEntry entry = (TopLevelEntry)iter.next();
            // loadStylesheet has already reported the problem, so the import is skipped.
            Document doc = loadStylesheet( entry.element, entry.uri );
            if( doc == null )
                continue;

            // The URI stays open only during the nested parse. Importing the same stylesheet twice
            // in a row is therefore not circular, but an import back up the chain is.
            openURIs.add( entry.uri );
            // toURL gives null for a URI that is not a valid URL. Relative hrefs inside that
            // stylesheet then resolve with a null base.
            parseStylesheet( doc.getDocumentElement(), toURL( entry.uri ) );
            openURIs.remove( entry.uri );
        }

        // The number is taken after all imports have taken theirs. If A imports B and then C, B
        // gets 1, C gets 2 and A gets 3. Included declarations share A's number.
        importPrecedence = ++precedenceCounter;

        boolean savedMode = forwardsCompatible;
        for( Iterator iter = declarations.iterator(); iter.hasNext(); )
        {
            TopLevelEntry entry = (TopLevelEntry)iter.next();
            // Each entry carries the mode of the stylesheet it came from, so an included
            // stylesheet keeps its own version.
            forwardsCompatible = entry.forwardsCompatible;
            // Incremented before parsing, so the first declaration is 1.
            elementNumber++;

            // parseInstruction pushes the namespace context of a simplified stylesheet itself.
            if( entry.simplified )
                parseSimplifiedStylesheet( entry.element );
            else
            {
                pushNSContext( entry.element );
                parseTopLevelElement( entry.element );
                popNSContext();
            }

            // Nothing declared inside one top-level element is visible in the next.
            variables.resetTemplateVariables();
        }
        // Restored so the caller's mode is unchanged after the recursion.
        forwardsCompatible = savedMode;
    }

    /**
     * Collects the top-level elements of a stylesheet element: xsl:import elements into imports,
     * the rest into declarations, with the content of included stylesheets put in place of
     * xsl:include.
     */
    private void collectTopLevel( Element root, URL base, List imports, List declarations )
            throws XSLTParserException
    {
        boolean savedMode = forwardsCompatible;
        // Pushed so names in the stylesheet element's attributes resolve in its scope, and popped
        // before returning.
        pushNSContext( root );

        // Any version other than Stylesheet.XSLT_VERSION, including a missing one, turns on
        // forwards-compatible mode for this stylesheet and its declarations.
        forwardsCompatible = !Stylesheet.XSLT_VERSION.equals( root.getAttribute( "version" ) );
        AttrDef.parseAttributes( this, root, stylesheetAttr );

        boolean importAllowed = true;
        for( Node child = root.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            switch( child.getNodeType() )
            {
                case Node.ELEMENT_NODE:
                    Element elem = (Element)child;

                    if( isXSLElement( elem, "import" ) )
                    {
                        // xsl:import may only come before other elements. Text, comments and
                        // processing instructions do not end that section.
                        if( !importAllowed )
                            reportError( elem, XSLTParserException.MUST_OCCUR_FIRST );
                        else
                        {
                            String uri = resolveHref( elem, base );
                            if( uri != null )
                                imports.add( new TopLevelEntry( elem, uri, forwardsCompatible, false ) );
                        }
                        break;
                    }

                    // Any other element, xsl:include included, ends the place where xsl:import may
                    // occur.
                    importAllowed = false;
                    if( isXSLElement( elem, "include" ) )
                    {
                        String uri = resolveHref( elem, base );
                        // Includes are expanded at once, so their declarations take the place of
                        // the xsl:include and their imports join this stylesheet's imports.
                        if( uri != null )
                            includeStylesheet( elem, uri, imports, declarations );
                        break;
                    }

                    declarations.add( new TopLevelEntry( elem, null, forwardsCompatible, false ) );
                    break;

                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    // Non-whitespace text is reported; whitespace is ignored.
                    if( !XMLUtil.isXMLWhitespace( child.getNodeValue() ) )
                        reportError( child, XSLTParserException.INVALID_CONTENT );
                    break;

                default:
                    break;
            }
        }

        popNSContext();
        forwardsCompatible = savedMode;
    }

    /**
     * Puts the top-level elements of an included stylesheet in place of the xsl:include.
     */
    private void includeStylesheet( Element include, String uri, List imports, List declarations )
            throws XSLTParserException
    {
        Document doc = loadStylesheet( include, uri );
        if( doc == null )
            return;

        // The URI is open only while its top level is collected. Its imports are loaded later,
        // after it is closed again.
        openURIs.add( uri );
        Element root = doc.getDocumentElement();
        // An included document may itself be a simplified stylesheet, and it then becomes a single
        // declaration.
        if( isStylesheetElement( root ) )
            collectTopLevel( root, toURL( uri ), imports, declarations );
        else
            declarations.add( new TopLevelEntry( root, null, forwardsCompatible, true ) );
        openURIs.remove( uri );
    }

    /**
     * Returns the absolute URI in the href attribute of xsl:import or xsl:include, or null if the
     * attribute is missing.
     */
    private String resolveHref( Element elem, URL base ) throws XSLTParserException
    {
        // Pushed only while href is read, so the attribute resolves in the element's scope.
        pushNSContext( elem );
        Object values[] = AttrDef.parseAttributes( this, elem, hrefAttr );
        popNSContext();

        // A missing href gives null, and the element is skipped.
        if( values[0] == null )
            return null;

        // A null base is passed on as null.
        return URIResolver.resolveURI( (String)values[0], ( base == null ) ? null : base.toString() );
    }

    /**
     * Reads an imported or included stylesheet; reports a circular reference (spe9) or a read
     * error and returns null then.
     */
    private Document loadStylesheet( Element elem, String uri ) throws XSLTParserException
    {
        // Any URI still open up the chain of imports and includes is circular, the top document
        // included.
        if( openURIs.contains( uri ) )
        {
            reportError( elem, XSLTParserException.CIRCULAR_REFERENCE, uri );
            return null;
        }

        Document doc;
        try
        {
            XMLParser xmlParser = XMLParserFactory.newParser();
            doc = xmlParser.parse( uri );
            // The parser's errors are reported as one message, and the document is dropped.
            if( xmlParser.anyErrors() )
            {
                reportError( elem, xmlParser.getErrorMsgString() );
                return null;
            }
        }
        catch( IOException e )
        {
            // Parsing goes on without this stylesheet.
            reportError( elem, e.toString() );
            return null;
        }

        if( doc == null || doc.getDocumentElement() == null )
        {
            reportError( elem, XSLTParserException.NO_DOCUMENT_ELEMENT );
            return null;
        }

        return doc;
    }

    private static URL toURL( String uri )
    {
        try
        {
            return new URL( uri );
        }
        catch( MalformedURLException e )
        {
            // Null is used as the base for the nested stylesheet.
            return null;
        }
    }

    /**
     * Dispatches a top-level element other than xsl:import and xsl:include.
     */
    private void parseTopLevelElement( Element elem ) throws XSLTParserException
    {
        ExpandedQName name = DOMUtil.getExpandedName( elem );

        // This also covers elements of the extension namespace, which are ignored at top level
        // unless they are in no namespace.
        if( !name.namespaceNameEquals( Stylesheet.NAMESPACE ) )
        {
            // Elements of other namespaces are ignored; elements of no namespace are not allowed.
            if( name.getNamespaceName().isEmpty() )
                reportError( elem, XSLTParserException.INVALID_CONTENT );
            return;
        }

        String localPart = name.getLocalPart();
        // parseStylesheet has already pushed this element's namespace context.
        if( localPart.equals( "strip-space" ) )
            StripSpaceParser.parse( this, elem );
        else if( localPart.equals( "preserve-space" ) )
            PreserveSpaceParser.parse( this, elem );
        else if( localPart.equals( "output" ) )
            OutputParser.parse( this, elem );
        else if( localPart.equals( "key" ) )
            KeyParser.parse( this, elem );
        else if( localPart.equals( "decimal-format" ) )
            DecimalFormatParser.parse( this, elem );
        else if( localPart.equals( "namespace-alias" ) )
            NamespaceAliasParser.parse( this, elem );
        else if( localPart.equals( "attribute-set" ) )
            AttributeSetParser.parse( this, elem );
        else if( localPart.equals( "template" ) )
            TemplateParser.parse( this, elem );
        else if( localPart.equals( "variable" ) )
            TopLevelVariableParser.parse( this, elem );
        else if( localPart.equals( "param" ) )
            TopLevelParamParser.parse( this, elem );
        else if( !forwardsCompatible )
            // Unknown top-level XSLT elements are ignored in forwards-compatible mode.
            reportError( elem, XSLTParserException.INVALID_CONTENT );
    }

    /**
     * A literal result element with an xsl:version attribute as the document element is a
     * stylesheet of one template rule matching the root.
     */
    private void parseSimplifiedStylesheet( Element root ) throws XSLTParserException
    {
        // A missing xsl:version is reported, and parsing goes on.
        if( getXSLAttribute( root, "version" ) == null )
            reportError( root, XSLTParserException.MISSING_REQUIRED_ATTRIBUTE, "xsl:version" );

        Pattern match;
        try
        {
            // "/" is a single path, so no OrPattern cast is needed.
            match = patternParser.parsePattern( "/", true );
        }
        catch( XPathParserException e )
        {
            throw new XSLTParserException( e.getMessage() );
        }

        // The whole document element becomes the body of the single rule.
        Template body = parseInstruction( root, false );
        Template templates[] = ( body == null ) ? new Template[0] : new Template[] { body };

        // The rule goes in the default mode, with the current precedence and element number.
        stylesheet.getTemplateRules().add(
                new TemplateRule( match, null, templates, null, Mode.DEFAULT_MODE,
                                  importPrecedence, null, elementNumber, root ) );
    }

    /**
     * Parses an element in a template: an XSLT instruction, an extension element or a literal
     * result element. The element's namespace context is pushed while it is parsed.
     *
     * @return the template, or null if there is none (error, xsl:fallback)
     */
    private Template parseInstruction( Element elem, boolean forEach ) throws XSLTParserException
    {
        ExpandedQName name = DOMUtil.getExpandedName( elem );
        NamespaceName namespace = name.getNamespaceName();
        Template template;

        // Pushed before dispatch and popped after it, so every parser below resolves names in this
        // element's scope.
        pushNSContext( elem );

        if( namespace.equals( Stylesheet.NAMESPACE ) )
            template = parseXSLInstruction( elem, name.getLocalPart(), forEach );
        else if( namespace.equals( Stylesheet.NXSL_NAMESPACE ) )
        {
            // Other local parts of this namespace run their fallbacks.
            if( name.localPartEquals( "assign-variable" ) )
                template = AssignVariableTemplate.parse( this, elem );
            else if( name.localPartEquals( "trace-message" ) )
                template = TraceMessageTemplate.parse( this, elem );
            else
                template = parseFallbacks( elem );
        }
        else
        {
            Set prefixSets[] = getPrefixSets( elem );
            // prefixSets[0] holds the extension namespaces. An element in one of them runs only
            // its xsl:fallback children.
            if( prefixSets[0].contains( namespace ) )
                template = parseFallbacks( elem );
            else
                template = parseLiteralElement( elem, prefixSets );
        }

        popNSContext();
        return template;
    }

    private Template parseXSLInstruction( Element elem, String localPart, boolean forEach )
            throws XSLTParserException
    {
        if( localPart.equals( "apply-templates" ) )
            return ApplyTemplatesParser.parse( this, elem );
        if( localPart.equals( "call-template" ) )
            return CallTemplateParser.parse( this, elem );
        if( localPart.equals( "apply-imports" ) )
            return ApplyImportsParser.parse( this, elem );
        if( localPart.equals( "for-each" ) )
            return ForEachParser.parse( this, elem );
        if( localPart.equals( "value-of" ) )
            return ValueOfParser.parse( this, elem );
        if( localPart.equals( "copy-of" ) )
            return CopyOfParser.parse( this, elem );
        if( localPart.equals( "number" ) )
            return NumberParser.parse( this, elem );
        if( localPart.equals( "choose" ) )
            return ChooseParser.parse( this, elem );
        if( localPart.equals( "if" ) )
            return IfParser.parse( this, elem );
        if( localPart.equals( "text" ) )
            return TextParser.parse( this, elem );
        if( localPart.equals( "copy" ) )
            return CopyParser.parse( this, elem );
        if( localPart.equals( "message" ) )
            return MessageParser.parse( this, elem );
        if( localPart.equals( "processing-instruction" ) )
            return ProcessingInstructionParser.parse( this, elem );
        if( localPart.equals( "comment" ) )
            return CommentParser.parse( this, elem );
        if( localPart.equals( "element" ) )
            return ElementParser.parse( this, elem );
        if( localPart.equals( "attribute" ) )
            return AttributeParser.parse( this, elem );
        if( localPart.equals( "variable" ) )
            return TemplateVariableParser.parse( this, elem );

        // xsl:fallback in a known instruction is ignored.
        if( localPart.equals( "fallback" ) )
            return null;

        // An xsl:sort that reaches this point is misplaced. It is reported as MUST_OCCUR_FIRST in
        // xsl:for-each and as INVALID_CONTENT elsewhere.
        if( localPart.equals( "sort" ) )
        {
            reportError( elem, forEach ? XSLTParserException.MUST_OCCUR_FIRST
                                       : XSLTParserException.INVALID_CONTENT );
            return null;
        }

        // In forwards-compatible mode an unknown instruction runs its fallbacks. Elements in
        // misplacedElements are still errors.
        if( forwardsCompatible && !misplacedElements.contains( localPart ) )
            return parseFallbacks( elem );

        reportError( elem, XSLTParserException.INVALID_CONTENT );
        return null;
    }

    /**
     * An element that is not implemented runs its xsl:fallback children; without any, an error is
     * reported when it is instantiated.
     */
    private Template parseFallbacks( Element elem ) throws XSLTParserException
    {
        List fallbacks = new ArrayList();

        for( Node child = elem.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            // Only direct xsl:fallback children count; other children are ignored.
            if( isXSLElement( child, "fallback" ) )
            {
                // Each fallback's own namespace context applies to its content.
                pushNSContext( child );
                fallbacks.add( new FallbackTemplate( parseTemplates( child.getFirstChild(), false ),
                                                     child ) );
                popNSContext();
            }
        }

        // With no fallback, the error is deferred to run time through a BadTemplate.
        if( fallbacks.size() == 0 )
            return new BadTemplate( ProcessException.constructMessage( "pe17",
                                            new String[] { elem.getTagName() } ), elem );

        Template templates[] = new Template[fallbacks.size()];
        fallbacks.toArray( templates );
        // All fallbacks are kept, in document order.
        return new FallbackTemplatesTemplate( templates, elem );
    }

    /**
     * Parses a literal result element; its attributes are attribute value templates, attributes
     * of the XSLT namespace are not copied.
     *
     * @param prefixSets the extension and the excluded namespaces in scope
     */
    private Template parseLiteralElement( Element elem, Set prefixSets[] )
            throws XSLTParserException
    {
        boolean savedMode = forwardsCompatible;
        // xsl:version switches the mode for this element and its content; the mode is restored
        // after the children are parsed.
        String version = getXSLAttribute( elem, "version" );
        if( version != null )
            forwardsCompatible = !Stylesheet.XSLT_VERSION.equals( version );

        List names = new ArrayList();
        List values = new ArrayList();
        Collection useAttributeSets = null;

        NamedNodeMap attrs = elem.getAttributes();
        for( int i = 0; i < attrs.getLength(); i++ )
        {
            Attr attr = (Attr)attrs.item( i );
            String attrName = attr.getName();

            // Namespace nodes are copied from the namespace context, not from these.
            if( XMLUtil.isNamespaceDecl( attrName ) )
                continue;

            // Attributes in the XSLT namespace are not copied. Only xsl:use-attribute-sets is read
            // here.
            if( Stylesheet.NAMESPACE.equals( DOMUtil.getNamespaceName( attr ) ) )
            {
                if( DOMUtil.getLocalName( attr ).equals( "use-attribute-sets" ) )
                    useAttributeSets = parseQNames( attr, attr.getValue() );
                continue;
            }

            Expression value;
            try
            {
                value = AVT.parse( attr.getValue(), xpathParser, stylesheet.getErrorHandler() );
                value.registerForReset( stylesheet );
            }
            catch( XPathParserException e )
            {
                // In forwards-compatible mode this is a BadExpression; otherwise null is stored
                // after the report.
                value = (Expression)reportAttributeExpressionError( elem, attrName, e );
            }

            // names and values stay parallel: index i of both belongs to the same attribute.
            names.add( attrName );
            values.add( value );
        }

        // The children are parsed while this element's mode is still in force.
        Template children[] = parseTemplates( elem.getFirstChild(), false );
        forwardsCompatible = savedMode;

        String attrNames[] = new String[names.size()];
        names.toArray( attrNames );
        Expression attrValues[] = new Expression[values.size()];
        values.toArray( attrValues );

        // The tag name is kept with its prefix as written.
        return new LiteralElementTemplate( elem.getTagName(), attrNames, attrValues,
                                           prefixSets[0], prefixSets[1], useAttributeSets,
                                           children, elem );
    }

    /**
     * Returns the extension namespaces and the excluded namespaces in scope for an element, from
     * extension-element-prefixes and exclude-result-prefixes on XSLT elements and their xsl:
     * forms on other elements, inherited from the ancestors.
     */
    private Set[] getPrefixSets( Element elem ) throws XSLTParserException
    {
        // Cached per element identity, so each element's sets are built once, even when reached
        // through many descendants.
        Set sets[] = (Set[])prefixSets.get( elem );
        if( sets != null )
            return sets;

        Node parent = elem.getParentNode();
        if( parent != null && parent.getNodeType() == Node.ELEMENT_NODE )
        {
            Set inherited[] = getPrefixSets( (Element)parent );
            // Copies are made, so adding this element's prefixes leaves the ancestor's cached sets
            // unchanged.
            sets = new Set[] { new HashSet( inherited[0] ), new HashSet( inherited[1] ) };
        }
        else
            sets = new Set[] { new HashSet(), new HashSet() };

        // On XSLT elements the attributes have no prefix; on other elements they are the xsl:
        // ones.
        boolean xslElement = Stylesheet.NAMESPACE.equals( DOMUtil.getNamespaceName( elem ) );
        addPrefixes( elem, xslElement, "extension-element-prefixes", sets[0] );
        addPrefixes( elem, xslElement, "exclude-result-prefixes", sets[1] );

        prefixSets.put( elem, sets );
        return sets;
    }

    private void addPrefixes( Element elem, boolean xslElement, String attrName, Set names )
            throws XSLTParserException
    {
        String value;
        if( xslElement )
            value = elem.hasAttribute( attrName ) ? elem.getAttribute( attrName ) : null;
        else
            value = getXSLAttribute( elem, attrName );

        if( value == null )
            return;

        // The prefixes resolve against this element itself.
        NamespaceName namespaces[] = parseElementPrefixes( elem, value );
        for( int i = 0; i < namespaces.length; i++ )
            names.add( namespaces[i] );
    }

    /**
     * Returns the value of the attribute of the XSLT namespace with the given local name, or null.
     */
    private static String getXSLAttribute( Element elem, String localPart )
    {
        NamedNodeMap attrs = elem.getAttributes();
        for( int i = 0; i < attrs.getLength(); i++ )
        {
            Node attr = attrs.item( i );
            // Namespace declarations are skipped, so an xmlns attribute is never taken as an XSLT
            // attribute.
            if( !XMLUtil.isNamespaceDecl( attr.getNodeName() )
                && Stylesheet.NAMESPACE.equals( DOMUtil.getNamespaceName( attr ) )
                && DOMUtil.getLocalName( attr ).equals( localPart ) )
                return attr.getNodeValue();
        }
        return null;
    }

    private static boolean isXSLElement( Node node, String localPart )
    {
        if( node == null || node.getNodeType() != Node.ELEMENT_NODE )
            return false;

        ExpandedQName name = DOMUtil.getExpandedName( node );
        return name.namespaceNameEquals( Stylesheet.NAMESPACE ) && name.localPartEquals( localPart );
    }

    private static boolean isStylesheetElement( Element elem )
    {
        return isXSLElement( elem, "stylesheet" ) || isXSLElement( elem, "transform" );
    }

    /**
     * The pattern attributes of XSLT elements (xsl:template, xsl:key, xsl:number).
     */
    private static boolean isPatternAttribute( Element elem, String attr )
    {
        // Only XSLT elements count. The same names on other elements are expressions.
        return Stylesheet.NAMESPACE.equals( DOMUtil.getNamespaceName( elem ) )
               && ( attr.equals( "match" ) || attr.equals( "count" ) || attr.equals( "from" ) );
    }

    private static void addRule( RuleCollection rules, Rule rule, Pattern patterns[] )
    {
        rules.add( rule );
        // The loop starts at 1 because patterns[0] is already in the rule.
        for( int i = 1; i < patterns.length; i++ )
            rules.add( rule.cloneForUnion( patterns[i] ) );
    }

    /**
     * Reports a name error where no exception can be passed on (getExpandedName implements
     * NamespaceContext); the location is the current namespace context.
     */
    private void reportNameError( String key, String arg )
    {
        try
        {
            // The location is the top of nsContexts, or none when the stack is empty.
            report( nsContexts.empty() ? null : (Node)nsContexts.peek(), key, new String[] { arg } );
        }
        catch( XSLTParserException e )
        {
            // The error handler has the error; the name is used as far as it could be resolved.
        }
    }

    /**
     * Builds the message with its location prologue and hands it to the stylesheet's error
     * handler; an XSLException thrown by the handler is rethrown as an XSLTParserException.
     */
    private void report( Node node, String key, Object args[] ) throws XSLTParserException
    {
        // The node may be null, in which case the message has no location.
        StringBuffer msg = ProcessingEnv.buildMsgPrologue( null, node );
        msg.append( XSLTParserException.constructMessage( key, args ) );

        try
        {
            stylesheet.getErrorHandler().error( msg.toString() );
        }
        catch( XSLTParserException e )
        {
            // Rethrown unchanged, so it is not wrapped a second time.
            throw e;
        }
        catch( XSLException e )
        {
            // A null message becomes "".
            throw new XSLTParserException( ( e.getMessage() == null ) ? "" : e.getMessage() );
        }
    }

    /**
     * A top-level element in document order, with the forwards-compatible mode of its stylesheet;
     * for xsl:import the absolute URI of the imported stylesheet.
     */
    private static class TopLevelEntry
    {
        TopLevelEntry( Element element, String uri, boolean forwardsCompatible, boolean simplified )
        {
            this.element = element;
            this.uri = uri;
            this.forwardsCompatible = forwardsCompatible;
            this.simplified = simplified;
        }

        Element element;
        String uri;
        boolean forwardsCompatible;
        /** a literal result element standing for a whole stylesheet */
        boolean simplified;
    }

    private Stylesheet stylesheet;
    /**
     * Shared with both expression parsers.
     */
    private ParserVariables variables = new ParserVariables();
    private ExpressionParser xpathParser;
    private PatternParser patternParser;

    private Stack nsContexts = new Stack();
    private boolean forwardsCompatible = false;

    private int importPrecedence = BUILT_IN_PRECEDENCE;
    /**
     * Both counters start at 0. The first stylesheet that finishes its imports takes 1.
     */
    private int precedenceCounter = BUILT_IN_PRECEDENCE;
    private int elementNumber = 0;

    /** URIs of the stylesheets being read, to find circular imports and includes */
    private List openURIs = new ArrayList();
    private Map namedObjects = new HashMap();
    /** Element -> Set[] { extension namespaces, excluded namespaces } */
    private Map prefixSets = new IdentityHashMap();

    /** The built-in rules rank below every stylesheet, which start at 1. */
    private static final int BUILT_IN_PRECEDENCE = 0;

    /**
     * The same four characters that XMLUtil.isXMLWhitespace accepts.
     */
    private static final String WHITESPACE = " \t\r\n";

    /** XSLT elements that are never instructions, not even in forwards-compatible mode */
    private static Set misplacedElements = new HashSet();
    static
    {
        misplacedElements.add( "param" );
        misplacedElements.add( "when" );
        misplacedElements.add( "otherwise" );
        misplacedElements.add( "with-param" );
        misplacedElements.add( "template" );
        misplacedElements.add( "import" );
        misplacedElements.add( "include" );
        misplacedElements.add( "strip-space" );
        misplacedElements.add( "preserve-space" );
        misplacedElements.add( "output" );
        misplacedElements.add( "key" );
        misplacedElements.add( "decimal-format" );
        misplacedElements.add( "namespace-alias" );
        misplacedElements.add( "attribute-set" );
        misplacedElements.add( "stylesheet" );
        misplacedElements.add( "transform" );
    }

    private static AttrDef stylesheetAttr[] =
    {
        new AttrDef( "version", AttrDef.REQUIRED, null, AttrDef.STRING ),
        new AttrDef( "id", AttrDef.OPTIONAL, null, AttrDef.STRING ),
        new AttrDef( "extension-element-prefixes", AttrDef.OPTIONAL, null, AttrDef.STRING ),
        new AttrDef( "exclude-result-prefixes", AttrDef.OPTIONAL, null, AttrDef.STRING )
    };

    private static AttrDef hrefAttr[] =
    {
        new AttrDef( "href", AttrDef.REQUIRED, null, AttrDef.STRING )
    };

    /**
     * parseSortElement reads these values by index, so the order here must not change.
     */
    private static AttrDef sortAttr[] =
    {
        new AttrDef( "select", AttrDef.OPTIONAL, null, AttrDef.EXPR ),
        new AttrDef( "lang", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR ),
        new AttrDef( "data-type", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR ),
        new AttrDef( "order", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR ),
        new AttrDef( "case-order", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR )
    };
}
