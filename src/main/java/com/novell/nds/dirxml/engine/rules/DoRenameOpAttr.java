package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Element;

/**
 * Renames attributes inside the event whose attr-name matches src-name, ignoring case, to
 * dest-name.
 */
class DoRenameOpAttr extends Action
{
	private String srcName;
	private String destName;

	protected DoRenameOpAttr(Element e, RuleStaticContext ruleContext) 
		throws VRDException 
	{
		super(e, ruleContext);

		// Get names
		srcName = RuleUtil.getAttrString(e, "src-name", null);
		destName = RuleUtil.getAttrString(e, "dest-name", null);
	}


	/**
	 * Execute the contents of this rule element.
	 *
	 * @return true if processing continues, false if processing stops.
	 */
	boolean apply(Element event, RuleDynamicContext dynamicContext) 
		throws VRDException
	{

		// Both names may be null when the attributes are missing, because their default is null.
		Element [] nl= XdsUtil.getChildElementsByTagNameWithAttrValueIgnoreCaseNS(event, "*", "*", null, "attr-name",  srcName);
		for (int i = 0; i < nl.length; i++) {
			nl[i].setAttributeNS(null, "attr-name", destName);
		}

		return (false);
	}
}
