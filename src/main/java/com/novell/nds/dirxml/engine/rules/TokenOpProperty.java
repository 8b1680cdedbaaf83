/*
 * Expands to one attribute, named by the token's name attribute, on the operation-data element
 * that OperationData extracts from the input operation.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.OperationData;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenOpProperty extends Token
{
	private String name;

	//--------------------------------------------------------------------------------------
	// TokenOpProperty

	TokenOpProperty(Element e, RuleStaticContext ctx, boolean nsc)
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
		Element opData = (new OperationData(input)).getOpData();
		// Without operation data the result is an empty string. With operation data present but no
		// such attribute, getAttributeNS also gives an empty string.
		if (opData == null)
		{
			return "";
		}

		return opData.getAttributeNS(null, name);
	}
}
