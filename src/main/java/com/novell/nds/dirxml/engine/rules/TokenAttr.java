/*
 * Token that expands to values of one named attribute. It looks first in the context element and
 * then in the source instance found by RuleUtil.getSrcInstance. In string mode it returns the
 * first value found; in node-set mode it returns the context values plus any source values not
 * equal to one of them.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.Element;

//=============================================================================
// Class: TokenAttr
//=============================================================================

class TokenAttr extends Token
{
	/**
	 * The name attribute of the token element, or null when it is absent; it is used both for the
	 * context lookup and for locating the source instance.
	 */
	private String name;

    TokenAttr(Element element,
		RuleStaticContext staticContext,
		boolean nodesetContext)
		throws VRDException
	{
		super(element, staticContext, nodesetContext);
		name = RuleUtil.getAttrString(element, "name", null);
	}

	Object expand(Element context, RuleDynamicContext dynamicContext)
		throws VRDException
	{
		int flag = 1;
		// a single value is wanted outside a node-set context
		if (!nodesetContext)
			flag |= 4;

		Element[] destValues = RuleUtil.getValues(context, name, flag);
		if (destValues != null && !nodesetContext)
			return XdsUtil.getNodeText(destValues[0]);

		Element[] srcValues = null;
		// This step is reached in string mode only when the context has no value.
		Element sourceInstance = RuleUtil.getSrcInstance(context, name, staticContext, dynamicContext);
		if (sourceInstance != null) {
			srcValues = RuleUtil.getValues(sourceInstance, name, flag);
			if (srcValues != null && !nodesetContext)
				return XdsUtil.getNodeText(srcValues[0]);
		}

		if (!nodesetContext)
			return "";
		else {
			// Determine difference set.
			if (destValues != null && srcValues != null) {
				// Each source value equal to a context value is set to null, so the union below
				// holds no duplicates. Example: context {a} and source {a, b} give {a, b}, where a
				// comes from the context.
				for (int i = 0; i < destValues.length; i++) {
					for (int j = 0; j < srcValues.length; j++) {
						if (srcValues[j] != null && RuleUtil.valuesEqual(destValues[i], srcValues[j]))
							srcValues[j] = null;
					}
				}
			}
			NodeSet nodes = new NodeSet();
			if (destValues != null) {
				for (int i = 0; i < destValues.length; i++)
					nodes.add(destValues[i]);
			}
			if (srcValues != null) {
				for (int i = 0; i < srcValues.length; i++) {
					if (srcValues[i] != null)
						nodes.add(srcValues[i]);
				}
			}
			// The result holds the context values first, then the remaining source values; it is
			// empty when neither place has values.
			return nodes;
		}
	}
} // class TokenAttr
