/*
 * Looks up key values. For a string value and a document, it walks the document's nodes in
 * descendant-or-self order and keeps each node that matches the match pattern and whose use value
 * equals the string. The resulting node set is cached per pair of document root and value until
 * resetCache drops the whole map. The axis and the one-node list are created on first use and
 * reused on later calls. The expression-context state is pushed before the walk and popped in a
 * finally block.
 */
package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Axis;
import com.novell.xml.xpath.AxisDescendantOrSelf;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.SingleNodeList;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathResetCache;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Key implements XPathResetCache
{
    public Key( ExpandedQName name, Pattern match, Expression use, Node nsContext )
    {
        this.name = name;
        this.match = match;
        this.use = use;
        this.namespaceContext = nsContext;
    }

    public ExpandedQName getName() { return name; }

    public NodeSet evaluate( String value, Node documentNode, ExpressionContext context )
        throws XPathEvaluationException
    {
        Document doc = documentNode.getOwnerDocument();
        // A Document node has no owner document, so it serves as its own root; every node of one
        // document therefore maps to the same cache entry.
        Node docRoot = (doc == null? documentNode : doc);

        if( axis == null ) axis = new AxisDescendantOrSelf();

        NodeSet result = getCachedResult( docRoot, value );

        // A cached set is returned as is, including an empty one, so a value with no matches is
        // never scanned twice for the same document.
        if( result != null ) return result;

        if( nodeList == null ) nodeList = new SingleNodeList();

        context.pushState();

        try {
            // The use expression is evaluated with the key's own namespace context, not the
            // caller's.
            context.setNamespaceContext( namespaceContext );
            axis.setup( docRoot, context );
            result = new NodeSet();

            for( Node n = axis.first(); n != null; n = axis.next() ) {
                if( match.match( n, context ) ) {
                    // The reused single-node list is set to n, so the use expression sees a list
                    // holding only n as its context node list.
                    nodeList.setNode( n );
                    context.setContextNodeList( nodeList );
                    ExpressionValue val = use.evaluate( n, context );

                    // For a node-set use value, n qualifies if any node in that set has a string
                    // value equal to the value; the break adds n only once even when several nodes
                    // match. Any other use value is compared by its string form.
                    if( val.getValueType() == ExpressionValue.NODE_SET ) {
                        NodeSet ns = val.getNodeSetValue();

                        for( Node n1 = ns.first(); n1 != null; n1 = ns.next() ) {
                            if( value.equals( XPathUtil.getNodeValue( n1 ) ) ) {
                                result.add( n );
                                break;
                            }
                        }
                    }
                    else if( value.equals( val.getStringValue() ) ) {
                        result.add( n );
                    }
                }
            }

            // The cache stores the full set, even an empty one, under the pair (root, value).
            cacheResult( docRoot, value, result );
        }
        finally {
            context.popState();
        }

        return result;
    }

    public void resetCache()
    {
        // Dropping the map discards every cached set; the next cacheResult call creates a fresh
        // map.
        cacheMap = null;
    }

    public void dump( PrintWriter writer, int indentLevel )
    {
        Util.indent( writer, indentLevel );

        writer.print( "Key: '" );
        writer.print( name.getQName() );
        writer.println( '\'' );

        match.dump( writer, indentLevel+1 );
        use.dump( writer, indentLevel+1 );
    }

    private void cacheResult( Node doc, String value, NodeSet result )
    {
        if( cacheMap == null ) cacheMap = new HashMap();

        cacheMap.put( new CacheKey( doc, value ), result );
    }

    private NodeSet getCachedResult( Node doc, String value )
    {
        if( cacheMap != null ) {
            return (NodeSet)cacheMap.get( new CacheKey( doc, value ) );
        }

        return null;
    }

    private ExpandedQName name;
    private Pattern match;
    private Expression use;
    private Node namespaceContext;

    private Axis axis = null;
    private SingleNodeList nodeList = null;
    private Map cacheMap = null;

    private static class CacheKey
    {
        public CacheKey( Node doc, String value )
        {
            int docHash = doc.hashCode();
            int valueHash = (value.hashCode() >> 24) & 0xff;

            // Since + binds tighter than |, the sum docHash*37 + value.hashCode() is computed
            // first and then ORed with the value hash's top byte, shifted down to bits 0 to 7; for
            // a value hash of 0x12345678, valueHash is 0x12.
            hash = docHash * 37 + value.hashCode() | valueHash;

            this.doc = doc;
            this.value = value;
        }

        public boolean equals( Object obj )
        {
            // Keys are equal only when both doc and value are equal, and equal keys are built from
            // the same inputs, so they share a hash.
            return (obj instanceof CacheKey) && doc.equals( ((CacheKey)obj).doc ) &&
                value.equals( ((CacheKey)obj).value );
        }

        public int hashCode() { return hash; }

        private final int hash;
        private final Node doc;
        private final String value;
    }
}
