package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Action that adds a remove-association event beside the current event, carrying the association
 * taken from its single required argument.
 */
class DoRemoveAssociation extends Action
{
	protected Arg argAssociation = null;

	protected DoRemoveAssociation(Element e, RuleStaticContext staticContext) 
		throws VRDException 
	{
		super(e, staticContext);

		// Exactly one argument is accepted, and it must be of type 1; any second argument or other
		// type is rejected with error 9124.
		Arg args[] = Arg.getArgs(e, staticContext);
		if ((args != null) && (args.length > 0)) {
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), e.getNodeName());
				}
				switch (args[i].getType()) {
					case Arg.TYPE_ASSOCIATION:		argAssociation = args[i];					break;

					default:	
						throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), e.getNodeName());
				}
			}
		}

		// Check for required arguments
		if (argAssociation == null) {
			throw new VRDException(9127, location, "arg-association");
		}
	}

	/**
	 * Execute the contents of this rule element.
	 *
	 * @return true if processing continues, false if processing stops.
	 */
	boolean apply(Element event, RuleDynamicContext dynamicContext) 
		throws VRDException 
	{
		String s;

		// An empty association value is an error (9145) instead of producing an empty
		// remove-association event.
		s = argAssociation.evaluate(event, dynamicContext).toString();
		if (s.length() == 0) {
			throw new VRDException(9145, location, display);
		}
		
		// Generate the generic event
		Document  doc = event.getOwnerDocument();
		Element   nodGenEvent = doc.createElementNS(null, "remove-association");
		Node      nodParent	  = event.getParentNode();
		
		// when == 2: insert before the event, otherwise append
		nodParent.insertBefore(nodGenEvent, when == 2 ? event : null);

		// Put the value in the generic event
		XdsUtil.setNodeText(nodGenEvent, s);

		// Copy over the event id from the filter event
        XdsUtil.copyAttributeNS(event, null, "event-id", nodGenEvent);

		// Make it direct to the engine if required
		if ((when == 3) || dynamicContext.forceDirect || 
			staticContext.fromNDS) {

			// Events built from the NDS side are always directed to src, even when when == 3 or
			// forceDirect is set.
			if (staticContext.fromNDS) {
				nodGenEvent.setAttributeNS(null, "direct", "src");
			} else {
				nodGenEvent.setAttributeNS(null, "direct", "dest");
			}
		}

		// Always returns false, so processing of this rule stops after the event is added.
		return (false);
	}
}
