package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *	AddDest-Object rule command.
 */
class DoAddDestObject extends Action
{
	protected String className;		// class to add
	protected Arg argDN = null;		// dn to add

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
	protected DoAddDestObject(Element elem, RuleStaticContext staticContext)
			throws VRDException {
		super(elem,staticContext);

		// class-name defaults to null when absent.
		className = RuleUtil.getAttrString(elem,"class-name",null);	

		// Analyze args
		Arg[]	args = Arg.getArgs(elem,staticContext);
		if (args != null && args.length != 0) {
			for (int i = 0; i < args.length; i++) {
				// Exactly one arg is allowed, and it must be arg-dn; any other count or type fails
				// here.
				if (i > 0) { // Only one arg allowed
					throw new VRDException(9124,args[i].location,args[i].getTypeElementName(),elem.getNodeName());
				}
				switch (args[i].getType()) {
					case Arg.TYPE_DN:
						argDN = args[i];
						break;
					default:
						throw new VRDException(9124,args[i].location,args[i].getTypeElementName(),elem.getNodeName());
				}
			}
		}

		// Check for required Args
		if (argDN == null) {
			// Without arg-dn there is no DN for the add, so construction fails.
			throw new VRDException(9127,location,"arg-dn");
		}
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
		// When "when" is 2 the add goes before the current operation; otherwise it is appended
		// after it.
		doc.getParentNode().insertBefore(eopRoot,(when == 2) ? doc : null);

		// Set basic properties
		eopRoot.setAttributeNS(null, "class-name", className);
		eopRoot.setAttributeNS(null, "dest-dn", dnValue);
		// event-id is copied so the new add stays tied to the originating event.
		XdsUtil.copyAttributeNS(doc, null, "event-id", eopRoot);
		// Mark the add as direct when required
		if(when == 3 || dynamicContext.forceDirect) {
			eopRoot.setAttributeNS(null,"direct","dest");
	   }
		return false;
	}
}
