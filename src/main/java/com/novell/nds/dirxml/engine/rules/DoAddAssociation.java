package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Element;

/**
 * Create an add-association element.
 */
class DoAddAssociation extends Action
{

    /** DN argument object. */
    protected Arg argDN = null;

    /** Association argument object. */
    protected Arg argAssociation = null;

    /**
     * Create a add-association action object.
     *
     * @param actionElement
     *            add-association element.
     * @param staticContext
     *            static rule context.
     * @throws VRDException -
     *             error creating action object.
     */
    protected DoAddAssociation(Element actionElement, RuleStaticContext staticContext)
        throws VRDException
    {
        super(actionElement, staticContext);

        Arg[] actionArgs = Arg.getArgs(actionElement, staticContext);
        if (actionArgs == null || actionArgs.length == 0) {
            throw new VRDException(9127, location, "arg-association");
        }

        for (int argNum = 0; argNum < actionArgs.length; argNum++) {

            // Check for extra arguments.
            if (argNum > 1) {
                throw new VRDException(9124, actionArgs[argNum].location, actionArgs[argNum].getTypeElementName(),
                    actionElement.getNodeName());
            }

            // Get known arguments.
            switch (actionArgs[argNum].getType()) {
            case Arg.TYPE_ASSOCIATION: // association
                if (argAssociation != null) {
                    throw new VRDException(9126, actionArgs[argNum].location, actionArgs[argNum].getTypeElementName());
                }
                argAssociation = actionArgs[argNum];
                break;
            case Arg.TYPE_DN: // dn
                if (argDN != null) {
                    throw new VRDException(9126, actionArgs[argNum].location, actionArgs[argNum].getTypeElementName());
                }
                // The DN must come before the association; an association followed by a DN is
                // rejected.
                if (argAssociation != null) {
                    throw new VRDException(9124, actionArgs[argNum].location, actionArgs[argNum].getTypeElementName(), actionElement.getNodeName());
                }
                argDN = actionArgs[argNum];
                break;
            default:
                throw new VRDException(9124, actionArgs[argNum].location, actionArgs[argNum].getTypeElementName(), actionElement.getNodeName());
            }
        }

        // Check for required arguments.
        if (argAssociation == null) {
            throw new VRDException(9127, this.location, "arg-association");
        }

    }
    // ══════════════════════════════════════════════════════════════════════
    // Action methods.
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Apply to action to a document.
     *
     * @param node -
     *            input node to process.
     * @param context -
     *            dynamic rule context
     * @return - document was updated
     * @throws VRDException -
     *             error processing rule.
     */
    boolean apply(Element node, RuleDynamicContext context)
        throws VRDException
    {

        // Get the association value.
        String associationValue = argAssociation.evaluate(node, context).toString();
        if (associationValue.length() == 0) {
            throw new VRDException(9145, location, display);
        }

        // Get the dest dn value.
        String destDN;
        if (argDN != null) {
            destDN = argDN.evaluate(node, context).toString();
        } else if (staticContext.fromNDS) {
            destDN = node.getAttributeNS(null, "src-dn");
        } else {
            destDN = node.getAttributeNS(null, "dest-dn");
        }

        if (destDN.length() == 0) {
            throw new VRDException(9145, location, display);
        }

        // Create destination element.
        Element addAssociationNode = node.getOwnerDocument().createElementNS(
            null, "add-association");
        // When is 2, the command is inserted before the current node; otherwise it is appended to
        // the end of the parent.
        node.getParentNode().insertBefore(addAssociationNode,
            when == 2 ? node : null);

        // Set the DN.
        addAssociationNode.setAttributeNS(null, "dest-dn", destDN);

        // Set the association value.
        XdsUtil.setNodeText(addAssociationNode, associationValue);

        // Copy the event-id attribute.
        XdsUtil.copyAttributeNS(node, null, "event-id", addAssociationNode);

        // Mark the command for direct execution.
        if (when == 3
            || context.forceDirect
            || staticContext.fromNDS) {
            if (staticContext.fromNDS) {
                addAssociationNode.setAttributeNS(null, "direct", "src");
            } else {
                addAssociationNode.setAttributeNS(null, "direct", "dest");
            }
        }

        // Always false, so later rules still run for this node.
        return false;

    }

}
