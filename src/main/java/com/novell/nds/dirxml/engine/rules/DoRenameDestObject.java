package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used to apply a Rename Dest Object action.
 */
class DoRenameDestObject extends Action
{
	protected Arg   argName;
	protected Arg   arg;
	protected String name;
	protected String className;

	/**
	 * Accepts at most two arguments: one optional type 1 (association) or type 3 (DN) argument in
	 * first place, and exactly one type 6 name argument.
	 */
	protected DoRenameDestObject(Element e, RuleStaticContext ruleContext) 
		throws VRDException 
	{
		super(e, ruleContext);

		argName = null;
		arg		= null;

		// Get class name
		className = RuleUtil.getAttrString(e, "class-name", "");

		Arg args[] = Arg.getArgs(e, ruleContext);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// A third argument is always rejected, whatever its type.
				if (i > 1) {
					throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), e.getNodeName());
				}
				switch (args[i].getType()) {
					case Arg.TYPE_ASSOCIATION:
						// A type 1 or type 3 argument is only valid as the first argument, so a
						// type 6 argument must follow it.
						if (i > 0) {
							throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), e.getNodeName());
						}
                        arg = args[i];
						break;

					case Arg.TYPE_STRING:
						if (argName != null) {
							throw new VRDException(9126, args[i].location, args[i].getTypeElementName());
						}
						argName = args[i];
						break;

					case Arg.TYPE_DN:
						if (i > 0) {
							throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), e.getNodeName());
						}
                        arg = args[i];
						break;

					default:
						throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), e.getNodeName());
				}
			}
		}

		// Check for required arguments
		if (argName == null) {
			throw new VRDException(9127, location, "arg-string");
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
		String root = "";
		String association = "";
		String cName = className;
		Document doc = event.getOwnerDocument();

		// The source-object subclass shares this code, and this flag switches which DN and
		// entry-id attributes are read and copied.
		boolean srcObject = (this instanceof DoRenameSrcObject);

		if (arg != null) {
			String s = arg.evaluate(event, dynamicContext).toString();
			// Type 3 yields a DN, otherwise an association
			if (arg.getType() == Arg.TYPE_DN) {
				root = s;
			} else {
				association = s;
			}
		} else {
			// Copy the association	from the input node to the generic event
			association = XdsUtil.getAssociationValue(event);

			// Take the root from the input node
			root = event.getAttributeNS(null, srcObject ? "src-dn" : "dest-dn");

			// Take the class name from the input node
			cName = event.getAttributeNS(null, "class-name");
			// An empty class-name on the input event falls back to the class-name attribute of
			// this action.
			if (cName.length() == 0) {
				cName = className;
			}
		}
		// At least one of a DN or an association is needed to identify the object to rename.
		if (root.length()	== 0 && association.length() == 0) {
			throw new VRDException(9145, location, display);
		}

		// Generate the generic event
		Element   eventRename = doc.createElementNS(null, "rename");
		Node      nodParent   = event.getParentNode();
		
		// when == 2 inserts the rename before the input event; otherwise it is appended at the end
		// of the parent.
		nodParent.insertBefore(eventRename, when == 2 ? event : null);

		// Set the class-name only if it's not empty
		if (cName.length() != 0) {
			eventRename.setAttributeNS(null, "class-name", cName);
		}

		// Set dest-dn only if not empty
		if (root.length() != 0) {
			eventRename.setAttributeNS(null, "dest-dn", root);
		}

		// Set the association if required
		if (association.length() != 0) {
			Element eventAssoc = doc.createElementNS(null, "association");
			eventRename.appendChild(eventAssoc);
			XdsUtil.setNodeText(eventAssoc, association);
		}

		// Copy over the event id from the event
        XdsUtil.copyAttributeNS(event, null, "event-id", eventRename);

		// Make it direct to the engine if required
		if (srcObject) {
			eventRename.setAttributeNS(null, "direct", "src");
		} else if ((when == 3) || dynamicContext.forceDirect) {
			eventRename.setAttributeNS(null, "direct", "dest");
		}

		// If no argument was given, copy attributes from the input event.
		if (arg == null) {
			// Copy over the source attributes
            XdsUtil.copyAttributeNS(event, null, srcObject? "dest-dn" : "src-dn", eventRename, null, "src-dn");
            XdsUtil.copyAttributeNS(event, null, srcObject? "dest-entry-id" : "src-entry-id", eventRename, null, "src-entry-id");
            XdsUtil.copyAttributeNS(event, null, srcObject? "src-entry-id" : "dest-entry-id", eventRename, null, "dest-entry-id");
		}

		// The new name is evaluated only after the rename element is already inserted, so an
		// exception here leaves a partly built rename in the document.
		String rdn = argName.evaluate(event, dynamicContext).toString();

		// Add the new name to the generic event
		Element eventName = doc.createElementNS(null, "new-name");
		eventRename.appendChild(eventName);

		XdsUtil.setNodeText(eventName, rdn);
		return (false);
	}
}
