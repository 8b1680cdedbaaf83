package com.novell.xml.dom;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NamespaceContext;
import com.novell.xml.xpath.Parser;
import com.novell.xml.xpath.SingleNodeList;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xml.xpath.XPathResetCache;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xsl.extensions.ExtensibleFunctionLibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
* Evaluate an XPath expression against a DOM Node.
*/

public class DOMEvaluator implements XPathResetRegistrar {
    
    // ---------------------------------------------------------------------------
    // Constructor
    /**
    * Parse an XPath expression against a DOM Node.
    */
    public DOMEvaluator(String query, ClassLoader loader) throws IllegalArgumentException {
        this(query, (NamespaceContext)null, loader, null);
    }
    
    /**
    * Parse an XPath expression using a specific VariableBindings and evaluate it 
    * againstp DOM Node.
    */
    public DOMEvaluator(String query, ClassLoader loader, VariableBindings bindings) throws IllegalArgumentException {
        this(query, (NamespaceContext)null, loader, bindings);
    }
    
    /**
    * Parse an XPath expression against a DOM Node.
    */
    public DOMEvaluator(String query, Node node, ClassLoader loader) throws IllegalArgumentException {
        this(query, createNamespaceContext(node), loader, null);
    }
    
    /**
    * Parse an XPath expression usind a specific VariableBindings and evaluate it 
    * against a DOM Node.
    */
    public DOMEvaluator(String query, Node node, ClassLoader loader, VariableBindings bindings) throws IllegalArgumentException {
        this(query, createNamespaceContext(node), loader, bindings);
    }
    
    /**
    * Parse an XPath expression against a DOM Node.
    */
    public DOMEvaluator(String query, NamespaceContext nc, ClassLoader loader) throws IllegalArgumentException {
        this(query, nc, loader, null);
    }
    
    /**
    * Parse an XPath expression using a specific VariableBindings and evaluate it 
    * against a DOM Node.
    */
    public DOMEvaluator(String query, NamespaceContext nc, ClassLoader loader, VariableBindings bindings) throws IllegalArgumentException {
        try {
            context = createContext();
            // The context reads the shared nodeList, which evaluate fills for each call.
            context.setContextNodeList(nodeList);
            // Without an explicit namespace context, the expression context resolves prefixes
            // itself.
            expression = new Parser(bindings, new ExtensibleFunctionLibrary(loader), (nc == null) ? context : nc).parse(query);
            // Parsed parts register caches here, and these are cleared after every evaluation.
            expression.registerForReset(this);
        } catch (XPathParserException e) {
            throw new IllegalArgumentException("DOMEvaluator parser error: " + e.getMessage());
        }
    }
    
    // ---------------------------------------------------------------------------
    // Public methods
    /**
    * Evaluate the expression against a document.
    * @param node The context node for this expression
    * @returns An ExpressionValue result of the expression.
    * @exception XPathEvaluationException If the expression cannot be evaluated.
    */
    public ExpressionValue evaluate(Node node) throws XPathEvaluationException {
        /* The context node list is shared by all evaluations and is not
        * synchronized; it is cleared and the registered caches are reset
        * after each evaluation.
        */
        nodeList.setNode(node);
        try {
            return expression.evaluate(node, context);
        } finally {
            // Clearing and resetting run even if evaluation throws. One instance is not suited to
            // concurrent evaluate calls.
            nodeList.setNode(null);
            reset();
        }
    }
    
    // ---------------------------------------------------------------------------
    // Private stuff
    
    private static ExpressionContext createContext() {
        return new ExpressionContext();
    }
    
    private static NamespaceContext createNamespaceContext(Node node) {
        ExpressionContext expressionContext = new ExpressionContext();
        // Prefixes are resolved against the namespaces in scope at this node.
        expressionContext.setNamespaceContext(node);
        return expressionContext;
    }
    
    private Expression expression;
    private ExpressionContext context;
    private SingleNodeList nodeList = new SingleNodeList();
    
    public void registerResetCache(XPathResetCache cache) {
        resetList.add(cache);
    }
    
    private void reset() {
        Iterator itr = resetList.iterator();
        while (itr.hasNext()) {
            XPathResetCache resCache = (XPathResetCache) itr.next();
            resCache.resetCache();
        }
    }
    private List resetList = new ArrayList();
}
