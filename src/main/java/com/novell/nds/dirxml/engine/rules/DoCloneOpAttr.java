package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DOMUtil;

import org.w3c.dom.Element;

/**
 *	Clone-Operation-Attr rule command.
 */
class DoCloneOpAttr extends Action
{
	private String srcName;		///< attr-name to clone
	private String destName;	///< attr-name for clone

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
	protected DoCloneOpAttr(Element elem, RuleStaticContext staticContext)
			throws VRDException {
		super(elem,staticContext);

		srcName = RuleUtil.getAttrString(elem,"src-name",null);
		destName = RuleUtil.getAttrString(elem,"dest-name",null);
	}


	/**
	 *	Apply the action.
	 *
	 *	@param xdsDoc	The XDS input document.
	 *	@param dynamicContext	Context maintained across actions.
	 *	@return	Whether this apply() has ended the rule (false).
	 *	@exception VRDException if there was a problem on apply().
	 */
	boolean apply(Element xdsDoc, RuleDynamicContext dynamicContext)
			throws VRDException
	{
		// Find op elements with given attr-name
		Element[] eAttrs = XdsUtil.getChildElementsByTagNameWithAttrValueIgnoreCaseNS(
				xdsDoc,"*","*",null,"attr-name",srcName);
		// Each match produces its own clone, so two matching elements give two clones named
		// destName.
		for (int i = 0; i < eAttrs.length; i++) {
			// Clone the element
			Element eClone = (Element)(eAttrs[i].cloneNode(true));

			// Set the dest attr-name
			eClone.setAttributeNS(null,"attr-name",destName);

			// Add to xdsDoc
			RuleUtil.addAttr(xdsDoc,eClone);

			// Add namespace declarations to any descendant elements in eClone
			DOMUtil.addNamespaceDecls(eClone);
		}
		return false;
	}
}
