/*
 * Base type for policy tokens and the factory that builds them from their XML elements. The
 * constructor records the static context, the element location and a display string; createToken
 * picks the concrete subclass by the element's local name. Subclasses implement expand against a
 * context element. In the subclasses shown, nodesetContext selects whether a single String or a
 * NodeSet is returned.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

//=============================================================================
// Abstract Class: Token
//=============================================================================

abstract class Token implements RuleConstants
{
	/**
	 * Shared static context; subclasses read fromNDS, the tracer and configuration values through
	 * it.
	 */
	protected RuleStaticContext staticContext;
	protected String display;
	protected String location;
	/**
	 * Set by the caller of createToken; the subclasses shown return a String when it is false and
	 * a NodeSet when it is true.
	 */
	protected boolean nodesetContext;

    /**
     * The instanceof test runs in this base constructor but still checks the runtime subclass, so
     * a TokenText gets the wrapped display form before its own constructor body runs.
     */
    Token(Element tokenelement,
		RuleStaticContext staticContext,
		boolean nodesetContext)
	{
        this.staticContext = staticContext;
		this.nodesetContext = nodesetContext;
		location = RuleUtil.getNodeLocation(tokenelement);
		display = displayString.getTokenString(tokenelement);
		if (this instanceof TokenText)
			display = "token-text(" + display + ")";
	}

	/**
	 * Evaluates the token against the context element at rule time; the type returned depends on
	 * the subclass and on nodesetContext.
	 */
	abstract Object expand(Element context, RuleDynamicContext dynamicContext)
		throws VRDException;

    /**
     * A namespaced element, or a local name matching none of the branches below, raises a 9124
     * error that names the element and its parent. Matching uses exact, case-sensitive equals, so
     * a new token type needs its own branch here.
     */
    static Token createToken(Element tokenElement,
		RuleStaticContext staticContext,
		boolean nodesetContext)
		throws VRDException
	{
         // Token elements have no namespace
        String prefix = tokenElement.getNamespaceURI();
        if (prefix != null)
			throw new VRDException(9124,
				RuleUtil.getNodeLocation(tokenElement),
				tokenElement.getNodeName(),
				tokenElement.getParentNode().getNodeName());

		// Checking namespaceURI first means the local name here always belongs to a non-namespaced
		// element.
		String tokenName = tokenElement.getLocalName();
		if (tokenName.equals("token-added-entitlement"))
			return new TokenAddedEntitlement(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-association"))
			return new TokenAssociation(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-attr"))
			return new TokenAttr(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-class-name"))
			return new TokenClassName(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-dest-attr"))
			return new TokenDestAttr(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-dest-dn"))
			return new TokenDestDN(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-dest-name"))
			return new TokenDestName(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-entitlement"))
			return new TokenEntitlement(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-escape-for-dest-dn"))
			return new TokenEscapeForDestDN(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-escape-for-src-dn"))
			return new TokenEscapeForSrcDN(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-global-variable"))
			return new TokenGlobalVariable(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-local-variable"))
			return new TokenLocalVariable(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-lower-case"))
			return new TokenLowerCase(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-named-password"))
			return new TokenNamedPassword(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-op-attr"))
			return new TokenOpAttr(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-op-property"))
			return new TokenOpProperty(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-operation"))
			return new TokenOperation(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-parse-dn"))
			return new TokenParseDN(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-password"))
			return new TokenPassword(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-removed-attr"))
			return new TokenRemovedAttr(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-removed-entitlement"))
			return new TokenRemovedEntitlement(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-replace-all"))
			return new TokenReplaceAll(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-replace-first"))
			return new TokenReplaceFirst(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-src-attr"))
			return new TokenSrcAttr(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-src-dn"))
			return new TokenSrcDN(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-src-name"))
			return new TokenSrcName(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-substring"))
			return new TokenSubstring(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-text"))
			return new TokenText(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-unique-name"))
			return new TokenUniqueName(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-unmatched-src-dn"))
			return new TokenUnmatchedSrcDN(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-upper-case"))
			return new TokenUpperCase(tokenElement, staticContext, nodesetContext);
		if (tokenName.equals("token-xpath"))
			return new TokenXPath(tokenElement, staticContext, nodesetContext);
		throw new VRDException(9124,
			RuleUtil.getNodeLocation(tokenElement),
			tokenElement.getNodeName(),
			tokenElement.getParentNode().getNodeName());
	}
}
