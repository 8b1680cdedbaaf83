/*
 * Reads values of the named attribute from the input operation like TokenOpAttr does, but passes
 * getValues a base data-type flag of 2 instead of 1. It returns the first value's text in string
 * context, or all matching elements as a NodeSet otherwise.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.Element;

class TokenRemovedAttr extends Token
{
	private String name;

	//--------------------------------------------------------------------------------------
	// TokenRemovedAttr

	TokenRemovedAttr(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);

		// Get the name attribute.

		name = RuleUtil.getAttrString(e, "name", null);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx)
	{
		// Flag 2 is ORed with 4 in string context, giving 6; nodeset context passes 2 alone.
		int dataType = 2;
		if (nodesetContext == false)
		{
			dataType |= 4;
		}

		Element[] mdAttrs = RuleUtil.getValues(input, name, dataType);

		// Determine if we're sending back a nodeset or just a string.

		if (nodesetContext == false)
		{
			if (mdAttrs != null)
			{
				// Values beyond the first are ignored when a string is wanted.
				return XdsUtil.getNodeText(mdAttrs[0]);
			}
			else
			{
				return "";
			}
		}
		else
		{
			// No matches give an empty NodeSet rather than null, in line with the empty-string
			// fallback of the string branch.
			NodeSet ns = new NodeSet();

			if (mdAttrs != null)
			{
				for (int i = 0; i < mdAttrs.length; i++)
				{
					ns.add(mdAttrs[i]);
				}

				return ns;
			}

			return ns;
		}
	}
}
