package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *	AddAttr command.
 */
class DoAddDestAttrValue extends Action
{
	protected String name;			///< name attribute, if any
	protected String className;		///< Class-Name attribute, if any

	protected Arg argValue = null;		///< Arg-Value arg, if any
	protected Arg argDN = null;			///< Arg-Dn arg, if any
	protected Arg argAssociation = null;	///< Arg-Association arg, if any

	protected int baseFlags = RuleUtil.FOC_ALLOW_ADD; ///< Default add flags
	protected int directFlags = RuleUtil.FOC_DIRECT_DEST; ///< Default direct flags
	protected String subOp = "add-value";
	protected boolean needsClear = false;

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
	protected DoAddDestAttrValue(Element elem, RuleStaticContext staticContext)
	throws VRDException {
		// Delegates with value = true, so an arg-value arg is required for this action.
		this(elem,staticContext,true);
	}
	/**
	 * The value flag says whether an arg-value is accepted and required; clear actions pass false
	 * and then reject any value arg.
	 */
	protected DoAddDestAttrValue(Element elem, RuleStaticContext staticContext, boolean value)
	throws VRDException {
		super(elem,staticContext);

		// This is a self-assignment, so needsClear keeps its default of false here and is only
		// changed by subclasses after construction.
		needsClear = needsClear;
		name = RuleUtil.getAttrString(elem,"name",null);
		className =  RuleUtil.getAttrString(elem,"class-name","");

		Arg[]	args = Arg.getArgs(elem,staticContext);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// At most two args are accepted: an optional target selector first, then a value.
				if (i > 1) {
					throw new VRDException(9124,args[i].location,args[i].getTypeElementName(),elem.getNodeName());
				}
				switch (args[i].getType()) {
					case Arg.TYPE_ASSOCIATION:
						if (argAssociation != null) {
							throw new VRDException(9126,args[i].location,"arg-association");
						}
						if (argDN != null) {
							throw new VRDException(9125,args[i].location,"arg-association","arg-dn");
						}
						// arg-association only names the target when it is the first arg.
						if (i > 0) {
							throw new VRDException(9124,args[i].location,"arg-association",elem.getNodeName());
						}
						argAssociation = args[i];
						break;
					case Arg.TYPE_DN:
						if (argDN != null) {
							throw new VRDException(9126,args[i].location,"arg-dn");
						}
						if (argAssociation != null) {
							throw new VRDException(9125,args[i].location,"arg-dn","arg-association");
						}
						// arg-dn is likewise only accepted as the first arg, and it excludes
						// arg-association.
						if (i > 0) {
							throw new VRDException(9124,args[i].location,"arg-dn",elem.getNodeName());
						}
						argDN = args[i];
						break;
					case Arg.TYPE_VALUE:
					case Arg.TYPE_STRUCTURED_VALUE:
						// Value args are rejected outright when the caller asked for a value-less
						// action.
						if(!value){
							throw new VRDException(9124,args[i].location,args[i].getTypeElementName(),elem.getNodeName());
						}
						if(argValue != null){
							throw new VRDException(9126,args[i].location,"arg-value");
						}
						argValue = args[i];
						break;
					default:
						throw new VRDException(9124,args[i].location,args[i].getTypeElementName(),elem.getNodeName());
				}
			}
		}

		// Check for required Args
		if (value && argValue == null) {
			// With value set, a missing arg-value is an error even if every other arg was valid.
			throw new VRDException(9127,location,"arg-value");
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
		Element	eModOp;
		String	argAssocValue = "";		// working association value
		String	argDNValue = "";		// working dn value
		String	argClassName = className;	// working class name
		Document xdsDoc = doc.getOwnerDocument();
		int	extraFlags = 0;				// All flags as needed
		Element	eAttrOp;			// mod-attr element

		// Get basic properties
		boolean isSrcAddition = ((baseFlags & RuleUtil.FOC_DIRECT_SRC) != 0);

		// Get data to find op
		if (argDN != null) {
			argDNValue = argDN.evaluate(doc,dynamicContext).toString();
		} else if (argAssociation != null) {
			argAssocValue = argAssociation.evaluate(doc,dynamicContext).toString();
		} else {
			argAssocValue = XdsUtil.getAssociationValue(doc);
			// With no explicit target, the current operation's own association and DN identify the
			// object, read from src-dn for source actions and dest-dn otherwise.
			argDNValue =  doc.getAttributeNS(null, isSrcAddition ? "src-dn"
									: "dest-dn");
			// Use the operation's class-name, falling back to the configured one.
			argClassName =  doc.getAttributeNS(null, "class-name");
			// An empty class-name on the operation falls back to the configured class-name.
			if(argClassName.length() == 0) argClassName = className;
			// Do not add if none are present in source event
			if (!isSrcAddition
			&& argAssocValue.length() == 0
			&& argDNValue.length() == 0) {
				// For a destination action whose event carries neither association nor DN, flag 16
				// is added to the flags passed to the operation lookup.
				extraFlags |= RuleUtil.FOC_FORCE_CURRENT;
			}
		}

		// Get flags to find op
		int		eventFlags = baseFlags | extraFlags;
		// Direct mode wins over the other timing modes; otherwise "when" values 2 and 1 add 0x20
		// and 0x40 respectively.
		if (when == 3 || dynamicContext.forceDirect) {
			eventFlags |= directFlags;
		} else if (when == 2) {
			eventFlags |= RuleUtil.FOC_FORCE_BEFORE;
		} else if (when == 1) {
			eventFlags |= RuleUtil.FOC_FORCE_AFTER;
		}

		// Find add or mod operation
		eModOp = RuleUtil.findOrCreateModOperation(doc,argAssocValue,argDNValue,argClassName,eventFlags);
		if (eModOp == null) {
			// A null from the lookup means no operation could be found or made, which is reported
			// as an error rather than dropping the value.
			throw new VRDException(9145,location,display);
		}

		// Set op label properties if appropriate
		if (argDN ==  null && argAssociation == null && eModOp != doc) {
			// Set identity properties
			XdsUtil.copyAttributeNS(doc, null, (isSrcAddition
							? "dest-dn" : "src-dn"), eModOp, null, "src-dn");
			XdsUtil.copyAttributeNS(doc, null, (isSrcAddition
					? "dest-entry-id" : "src-entry-id"), eModOp, null, "src-entry-id");
			XdsUtil.copyAttributeNS(doc, null, (isSrcAddition
					? "src-entry-id" : "dest-entry-id"), eModOp, null, "dest-entry-id");
		}

		Element eValue = null;
		if(argValue != null){
			// The value arg is evaluated once; the resulting element is moved into the document,
			// so it belongs to one attribute op only.
			eValue = (Element)argValue.evaluate(doc,dynamicContext);
		}
		// Add attr operation
		if (eModOp.getLocalName().equals("add")) {
			// Get element containing add-attr operation
			eAttrOp = xdsDoc.createElementNS(null,"add-attr");
			// Inside an add, values go under add-attr, and a null value leaves an add-attr with no
			// value.
			RuleUtil.addAttr(eModOp,eAttrOp);
			// add-attr takes the attr-name and the value
			eAttrOp.setAttributeNS(null,"attr-name",name);
			if(eValue != null){
				eAttrOp.appendChild(eValue);
			}
		} else {
			// Get element containing mod-attr operation
			eAttrOp = xdsDoc.createElementNS(null,"modify-attr");
			eModOp.appendChild(eAttrOp);
			// Set the element with the name of the attr
			eAttrOp.setAttributeNS(null,"attr-name",name);
			// remove-all-values comes before the sub-operation so the new value survives the
			// clear.
			if(needsClear) eAttrOp.appendChild(xdsDoc.createElementNS(null, "remove-all-values"));
			// Create sub operation only when there is a value
			if(eValue != null){
				Element eSubOp = xdsDoc.createElementNS(null, subOp);
				eAttrOp.appendChild(eSubOp);
				// Add the value
				eSubOp.appendChild(eValue);
			}
		}
		return false;
	}
}
