/*
 * Reads values of the named attribute directly from the input operation element through
 * RuleUtil.getValues. In string context it returns the text of the first value; in nodeset context
 * it returns every matching value element as a NodeSet.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.Element;

class TokenOpAttr extends Token
{
	private String name;

	//--------------------------------------------------------------------------------------
	// TokenOpAttr

	TokenOpAttr(Element e, RuleStaticContext ctx, boolean nsc)
		throws VRDException
	{
		super(e, ctx, nsc);

		// Cache the name attribute.

		name = RuleUtil.getAttrString(e, "name", null);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx)
	{
		// The data-type flags passed to getValues start at 1. String context ORs in 4, so the mask
		// is 5 there and 1 for nodesets.
		int dataType = 1;
		if (nodesetContext == false)
		{
			dataType |= 4;
		}

		Element[] n = RuleUtil.getValues(input, name, dataType);

		// Determine if we're sending back a nodeset or just a string.

		if (nodesetContext == false)
		{
			if (n != null)
			{
				// Only the first returned element is used, and later values are dropped when a
				// string is wanted.
				return XdsUtil.getNodeText(n[0]);
			}
			else
			{
				return "";
			}
		}
		else
		{
			// When nothing matches, an empty NodeSet is returned, not null.
			NodeSet ns = new NodeSet();

			if (n != null)
			{
				for (int i = 0; i < n.length; i++)
				{
					ns.add(n[i]);
				}

				return ns;
			}

			return ns;
		}
	}
}
