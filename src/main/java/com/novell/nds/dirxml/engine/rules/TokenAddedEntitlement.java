/*
 * Token that expands to the entitlement values found in the DirXML-SPEntitlements values of the
 * context element. The values are filtered by the token's name and by the driver GUID taken from
 * the configuration values. It returns the first matching value as a String, or all matching
 * values as sandbox text nodes in a NodeSet.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.Element;

//=============================================================================
// Class: TokenAddedEntitlement
//=============================================================================

class TokenAddedEntitlement extends Token
{
	/**
	 * The name attribute of the token element, or null when it is absent; passed to
	 * getEntitlementValues as the filter.
	 */
	private String name;
    private String driverGUID;

    TokenAddedEntitlement(Element element,
		RuleStaticContext staticContext,
		boolean nodesetContext)
		throws VRDException
	{
        super(element, staticContext, nodesetContext);
        this.name = RuleUtil.getAttrString(element, "name", null);
        // Read once at construction from the dirxml.auto.driverguid configuration value, so that
        // value must already be defined when the token is built.
        this.driverGUID = staticContext.gcvDefs.getValue("dirxml.auto.driverguid").getValue();
	}

	Object expand(Element context, RuleDynamicContext dynamicContext)
		throws VRDException
	{
		String[] entVal = null;
        // Get the SP Entitlement attribute
        Element[] elements =
                RuleUtil.getValues(context, "DirXML-SPEntitlements", 1);
        if (elements != null) {
            // The last argument asks for a single value only outside a node-set context.
            entVal = RuleUtil.getEntitlementValues(elements,
                                                   name,
                                                   driverGUID,
                                                   !nodesetContext);
            if (entVal != null && !nodesetContext)
                return (entVal[0]);
        }

        // In string mode, having no attribute values or no matches yields "".
        if (!nodesetContext)
            return "";
		else {
			// Determine set of added entitlements.
			NodeSet nodes = new NodeSet();

			if (entVal != null) {
				// Each value is wrapped in a new sandbox text node; with no matches the NodeSet is
				// returned empty.
				for (int i = 0; i < entVal.length; i++)
					nodes.add(RuleUtil.createSandboxTextNode(entVal[i], dynamicContext));
				return (nodes);
			}
			else
				return (nodes);
		}
	} // expand
} // class TokenAddedEntitlement
