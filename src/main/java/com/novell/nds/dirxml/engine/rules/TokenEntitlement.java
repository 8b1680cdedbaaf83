package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.Element;

/**
 * Returns entitlement values for the named entitlement, filtered by this driver's GUID.
 */
class TokenEntitlement extends Token
{
	private String name;
	private String driverGUID;

	//--------------------------------------------------------------------------------------
	// TokenEntitlement

	TokenEntitlement(Element e, RuleStaticContext ctx, boolean nsc)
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
		// This token can return a nodeset or a text node.  When coming from
		// eDir, the operation is searched first and then the source object
		// instance; otherwise the destination object instance is searched.

		Element[] n = null;
		
		String[] entRaw1 = null;
		String[] entRaw2 = null;

		// From eDir the operation is searched first, before any query.
		if (staticContext.fromNDS)
		{
			n = RuleUtil.getValues(input, "DirXML-SPEntitlements", 1);
			if (n != null)
			{
				entRaw1 = RuleUtil.getEntitlementValues(n, name, driverGUID, nodesetContext == false);
							
				// In string context the first match wins and no query is made on the second side.
				if ((nodesetContext == false) && (entRaw1 != null))
				{
					return entRaw1[0];
				}
			}
		}

		// Without finding anything good on the first side we now try the second side.

		Element queryResult = staticContext.fromNDS ?
			RuleUtil.getSrcInstance(input, "DirXML-SPEntitlements", staticContext, ctx) :
			RuleUtil.getDestInstance(input, "DirXML-SPEntitlements", staticContext, ctx);

		if (queryResult != null)
		{
			n = RuleUtil.getValues(queryResult, "DirXML-SPEntitlements", 1);
			if (n != null)
			{
				entRaw2 = RuleUtil.getEntitlementValues(n, name, driverGUID, nodesetContext == false);
							
				if ((nodesetContext == false) && (entRaw2 != null))
				{
					return entRaw2[0];
				}
			}
		}

		// We return a blank string if we have to.

		if (nodesetContext == false)
		{
			return "";
		}
		
		// Mark any dupes in entRaw2 as null.
		
		if ( (entRaw1 != null) && (entRaw2 != null) )
		{		
			for (int i = 0; i < entRaw1.length; i++)
			{
				for (int j = 0; j < entRaw2.length; j++)
				{
					if (entRaw2[j] != null && entRaw1[i].equals(entRaw2[j]) )
					{
						entRaw2[j] = null;
					}
				}
			}
		}
		
		// Now create the terminal nodeset.
		
		NodeSet ns = new NodeSet();
		
		// Values from the first side.
		
		if (entRaw1 != null)
		{
			for (int i = 0; i < entRaw1.length; i++)
			{
				ns.add(RuleUtil.createSandboxTextNode(entRaw1[i], ctx));
			}
		}
		
		// Values from the second side, skipping the dupes.
		
		if (entRaw2 != null)
		{
			for (int i = 0; i < entRaw2.length; i++)
			{
				if (entRaw2[i] != null)
				{
					ns.add(RuleUtil.createSandboxTextNode(entRaw2[i], ctx));
				}
			}
			
			return ns;
		}

		return ns;
	}
}
