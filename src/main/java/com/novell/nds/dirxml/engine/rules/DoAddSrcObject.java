package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *	AddSrcObject rule command.
 */
class DoAddSrcObject extends DoAddDestObject
{

	/**
	 *	Constructor -- save args list and any configuration data
	 *	(All other information will need to be regenerated at runtime
	 *	to take into account various state information.)
	 *
	 *	@param elem	The XML Element for this action.
	 *	@param staticContext	The static context for this action.
	 *	@exception VRDException if there was a problem analyzing
	 *				the element.
	 */
	protected DoAddSrcObject(Element elem, RuleStaticContext staticContext)
			throws VRDException {
		super(elem,staticContext);
	}


	/**
	 *	Apply the action.
	 *
	 *	@param doc	The XDS input document
	 *	@param dynamicContext	Context maintained across actions
	 *	@return Whether this apply() has ended the rule (eg. <do-veto>).
	 *	@exception VRDException if there was a problem on apply()
	 */
	boolean apply(Element doc, RuleDynamicContext dynamicContext)
			throws VRDException {
		
		// Get data to find op
		String	dnValue = argDN.evaluate(doc,dynamicContext).toString();


		// Create new add operation based on input
		Document eopDoc = doc.getOwnerDocument();
		Element eopRoot = eopDoc.createElementNS(null,"add");
		// Unlike the destination form, this add is always appended after the current operation.
		doc.getParentNode().appendChild(eopRoot);

		// Set basic properties
		eopRoot.setAttributeNS(null, "class-name", className);
		eopRoot.setAttributeNS(null, "dest-dn", dnValue);
		XdsUtil.copyAttributeNS(doc, null, "event-id", eopRoot);
		// The add is always marked direct to the source, whatever "when" says.
		eopRoot.setAttributeNS(null,"direct","src");
		return false;
	}
}
