package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.Element;

/**
 * Returns removed values of the named entitlement from the current operation only.
 */
class TokenRemovedEntitlement extends Token
{
	private String name;
	private String driverGUID;

	//--------------------------------------------------------------------------------------
	// TokenRemovedEntitlement

	TokenRemovedEntitlement(Element e, RuleStaticContext ctx, boolean nsc)
		throws VRDException
	{
		super(e, ctx, nsc);

		// Cache the name attribute.

		name = RuleUtil.getAttrString(e, "name", null);
		// Read once at load; the constructor depends on this global value being defined.
		driverGUID = ctx.gcvDefs.getValue("dirxml.auto.driverguid").getValue();
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx) throws VRDException
	{
		// This token can return a nodeset or a text node. The token only
		// searches the current operation for removed values.

		Element[] entCursor = null;
		String[] rawEntitlements = null;

		// Type 2 selects removed values of the entitlement attribute; no object is queried.
		entCursor = RuleUtil.getValues(input, "DirXML-SPEntitlements", 2);
		if (entCursor != null)
		{   
			// Filters values by entitlement name and this driver's GUID; the last flag requests a
			// single result in string context.
			rawEntitlements = RuleUtil.getEntitlementValues(entCursor, name, driverGUID, (nodesetContext == false));
			// When nodesetContext is false, then rawEntitlements will contain either one string or null.
			if (rawEntitlements != null && nodesetContext == false)
			{
				return rawEntitlements[0];
			}
		}

		// We return a blank string if we have to.

		if (nodesetContext == false)
		{
			// String context with no match yields the empty string.
			return "";
		}

		// Now create the terminal nodeset.

		NodeSet ns = new NodeSet();

		if (rawEntitlements != null)
		{
			// There may be multiple entitlements.
    
			for (int i = 0; i < rawEntitlements.length; i++)
			{                
				// Each value becomes a sandbox text node so it can be placed in the nodeset.
				ns.add(RuleUtil.createSandboxTextNode(rawEntitlements[i], ctx));
			}       
			return ns;
		}
		return ns;
	}
}
