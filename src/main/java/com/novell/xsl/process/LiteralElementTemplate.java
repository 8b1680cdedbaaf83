/*
 * Produces one literal result element. It evaluates the attribute value expressions, collects
 * namespace declarations, and starts the element. It then writes namespaces, attribute sets and
 * literal attributes, runs the child templates and ends the element. namespaceMap maps a
 * NamespaceName to its output prefix and is filled from xmlns-style attributes and then from the
 * namespaces in scope at the namespace context; stylesheet aliases replace both name and prefix.
 * The XSLT namespace and extension namespaces never enter the map, and excluded namespaces are
 * also kept out. adjustPrefix rewrites element and attribute prefixes through that map. Errors
 * from the result handler and from XPath go to env.reportError with pe codes.
 */
package com.novell.xsl.process;

import com.novell.xml.dom.Namespace;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.AxisNamespace;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.AttributeAfterChildException;
import com.novell.xsl.result.IllegalNameException;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class LiteralElementTemplate extends TemplateCollection
{
    public LiteralElementTemplate( String name, String[] attrNames, Expression[] attrValues,
                                   Set extNamespaces, Set excludeNamespaces, Collection useAttributeSets,
                                   Template[] implementedTemplates, Node nsContext )
    {
        super( implementedTemplates, nsContext );

        this.elementName = name;

        // Names and values are paired by index, so the two arrays must be the same length.
        if( attrNames.length != attrValues.length ) {
            throw new IllegalArgumentException( "mismatched number of attribute names and values" );
        }

        // Empty arrays are stored as null, so that instantiate and dump skip attribute handling
        // with a single null check.
        if( attrNames.length > 0 ) {
            this.attributeNames = attrNames;
            this.attributeValues = attrValues;
        }
        else {
            this.attributeNames = null;
            this.attributeValues = null;
        }

        this.extNamespaces = extNamespaces;
        this.excludedNamespaces = excludeNamespaces;

        // The attribute-set collection is built only when at least one set name is given;
        // otherwise it stays null and nothing is instantiated for it.
        if( useAttributeSets != null && useAttributeSets.size() != 0 ) {
            this.attributeSets = new AttributeSetCollection( useAttributeSets );
        }
        else {
            this.attributeSets = null;
        }
    }

    public void instantiate( ProcessingEnv env, Node context, ResultHandler output ) throws XSLException
    {
        Trace.traceTemplate( '<' + elementName + '>' );

        try {
            List attrList = new ArrayList();
            Map namespaceMap = new HashMap();  // maps NamespaceNames to prefixes
            Stylesheet stylesheet = env.getStylesheet();

            if( attributeNames != null ) {
                for( int i=0; i < attributeNames.length; i++ ) {
                    // An attribute whose value expression is null is skipped entirely.
                    if( attributeValues[i] != null ) {
                        String value = env.getContext().evaluate( context,
                                                                  attributeValues[i] ).getStringValue();

                        if( attributeNames[i].startsWith( "xmlns" ) ) {
                            // This is actually an xmlns attribute being created with xsl:attribute.

                            NamespaceName ns = new NamespaceName( value );

                            // The evaluated value is taken as the namespace name. The prefix is
                            // the text after the colon, or "" when there is none; for example,
                            // "xmlns:a" with value "urn:x" maps urn:x to "a".
                            if( !ns.equals( Stylesheet.NAMESPACE ) && !extNamespaces.contains( ns ) &&
                                !excludedNamespaces.contains( ns ) ) {
                                String prefix;
                                NamespaceName aliasedName = stylesheet.getAliasedNamespace( ns );

                                // When the stylesheet aliases this namespace, the alias target and
                                // its prefix are recorded instead, so the declaration is emitted
                                // for the aliased namespace.
                                if( aliasedName != null ) {
                                    prefix = stylesheet.getAliasedPrefix( ns );
                                    ns = aliasedName;
                                }
                                else {
                                    int colon = attributeNames[i].indexOf( ':' );

                                    if( colon != -1 ) {
                                        prefix = attributeNames[i].substring(
                                            colon+1, attributeNames[i].length() );
                                    }
                                    else {
                                        prefix = "";
                                    }
                                }

                                namespaceMap.put( ns, prefix );
                            }
                        }
                        else {
                            // The attribute name is resolved against the template's namespace
                            // context to find which namespace it belongs to.
                            ExpandedQName eqName =
                                new ExpandedQName( attributeNames[i], getNamespaceContext() );

                            NamespaceName ns = eqName.getNamespaceName();

                            // Only attributes in the XSLT namespace or an extension namespace are
                            // dropped here; an excluded namespace does not remove an attribute.
                            if( !ns.equals( Stylesheet.NAMESPACE ) && !extNamespaces.contains( ns ) ) {
                                attrList.add( new Attribute( attributeNames[i], value ) );
                            }
                        }
                    }
                }
            }

            // The namespaces in scope at the namespace context are processed after the xmlns
            // attributes, so if both give the same namespace name, this later put replaces the
            // prefix taken from the attribute.
            AxisNamespace nsAxis = new AxisNamespace();
            nsAxis.setup( getNamespaceContext(), env.getContext() );

            for( Node ns = nsAxis.first(); ns != null; ns = nsAxis.next() ) {
                NamespaceName name = ((Namespace)ns).getNamespaceName();

                if( !name.equals( Stylesheet.NAMESPACE ) && !extNamespaces.contains( name ) &&
                    !excludedNamespaces.contains( name ) ) {
                    String prefix;
                    NamespaceName aliasedName = stylesheet.getAliasedNamespace( name );

                    if( aliasedName != null ) {
                        prefix = stylesheet.getAliasedPrefix( name );
                        name = aliasedName;
                    }
                    else {
                        prefix = ns.getNodeName();
                    }

                    namespaceMap.put( name, prefix );
                }
            }

            // The element name is rewritten first, and its namespace URI is then resolved from the
            // rewritten name against the current stylesheet node.
            String startName = adjustPrefix( elementName, env, namespaceMap );
            String startNamespace = getNamespaceURI( startName, env );

            try {
                try {
                    output.startElement( startName, startNamespace );
                }
                catch( IllegalNameException e ) {
                    // An illegal element name is reported as pe5, but processing goes on with
                    // namespaces, attributes and children.
                    env.reportError( getNamespaceContext(), "pe5", startName );
                }

                // Namespace declarations are written right after the element starts and before any
                // attribute or child; their order follows HashMap iteration.
                for( Iterator iter = namespaceMap.keySet().iterator(); iter.hasNext(); ) {
                    NamespaceName eachName = (NamespaceName)iter.next();
                    ProcessingEnv.resultNamespace( output, (String)namespaceMap.get( eachName ), eachName );
                }

                // Attribute sets are written before the literal attributes of this element.
                if( attributeSets != null ) {
                    attributeSets.instantiate( env, context, output );
                }

                Attribute a = null;        // print in the event of an error

                try {
                    for( Iterator iter = attrList.iterator(); iter.hasNext(); ) {
                        a = (Attribute)iter.next();
                        // Each attribute name goes through adjustPrefix, so aliased prefixes apply
                        // to attributes as they do to the element name.
                        output.attribute( adjustPrefix( a.getName(), env, namespaceMap ), a.getValue() );
                    }
                }
                catch( IllegalNameException e ) {
                    // An illegal attribute name stops the remaining literal attributes, but the
                    // children are still instantiated and the element is still ended.
                    env.reportError( getNamespaceContext(), "pe5", a.getName() );
                }

                // If a child writes an attribute after child content, the resulting
                // AttributeAfterChildException is reported as pe6 and endElement is skipped.
                instantiateTemplates( env, context, output );

                output.endElement( startName );
            }
            catch( AttributeAfterChildException e ) {
                env.reportError( getNamespaceContext(), "pe6", "" );
            }
            catch( IllegalNodeException e ) {
                env.reportError( getNamespaceContext(), "pe7" );
            }
            catch( ResultException e ) {
                env.reportError( getNamespaceContext(), "pe8", e.getMessage() );
            }
        }
        catch( XPathEvaluationException e ) {
            env.reportError( getNamespaceContext(), "pe2", e.getMessage() );
        }
    }

    /**
     * Resolves the prefix in the current context and looks up the output prefix, first in
     * namespaceMap and then in the stylesheet's aliases. The name is rewritten only when a
     * different prefix is found. For example, "x:foo", where x maps to namespace N and
     * namespaceMap holds N→"y", becomes "y:foo". Unprefixed names are returned unchanged.
     */
    protected String adjustPrefix( String qName, ProcessingEnv env, Map namespaceMap )
    {
        int i = qName.indexOf( ':' );

        if( i == -1 ) return qName;

        String prefix = qName.substring( 0, i );
        NamespaceName namespace = env.getContext().getNamespaceName( prefix );

        String aliasedPrefix = (String)namespaceMap.get( namespace );

        if( aliasedPrefix == null )
            aliasedPrefix = env.getStylesheet().getAliasedPrefix( namespace );

        if( aliasedPrefix != null && !aliasedPrefix.equals( prefix ) ) {
            return aliasedPrefix + ':' + qName.substring( i+1, qName.length() );
        }
        else {
            return qName;
        }
    }

    /**
     * Unprefixed names take the default namespace in scope.
     */
    protected String getNamespaceURI( String qName, ProcessingEnv env )
    {
        return new ExpandedQName( qName, env.getContext().getCurrentStylesheetNode() ).getNamespaceURI();
    }

    public void dump( PrintWriter writer, int indentLevel )
    {
        Util.indent( writer, indentLevel );
        writer.println( "literal element " + elementName );

        if( attributeNames != null ) {
            for( int i=0; i < attributeNames.length; i++ ) {
                Util.indent( writer, indentLevel+1 );
                writer.println( "literal attribute " + attributeNames[i] );
                // The attribute expressions are printed two levels deeper, under their names,
                // while the children are printed at the same level as the element label.
                attributeValues[i].dump( writer, indentLevel+2 );
            }
        }

        super.dump( writer, indentLevel );
    }

    /**
     * Holds an attribute name and its evaluated string value until the attribute is written to the
     * output.
     */
    static class Attribute
    {
        public Attribute( String name, String value )
        {
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }

        public String getValue() { return value; }

        private String name;
        private String value;
    }

    private String elementName;
    private String[] attributeNames;
    private Expression[] attributeValues;
    /**
     * Sets of NamespaceName values; they are only checked with contains, to filter declarations
     * and attributes.
     */
    private Set extNamespaces;
    private Set excludedNamespaces;
    private AttributeSetCollection attributeSets;
}
