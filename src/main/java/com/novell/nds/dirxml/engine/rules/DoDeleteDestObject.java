/*
 * Adds a delete command as a sibling of the current operation. The target comes either from one
 * arg-dn or arg-association evaluated at run time, or, with no argument, from the operation's own
 * association, DN and class name. The constructor checks the argument once at load time, and apply
 * runs for each operation. DoDeleteSrcObject reuses this code: the isSrc test swaps which side's
 * DN and entry ids are read and marks the command direct="src".
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Delete-dest-object Action. <code>
 * <!ELEMENT delete-dest-object (arg-dn | arg-association)?>
 * <!ATTLIST  delete-dest-object  
 *    class-name CDATA  #IMPLIED
 * ></code>
 * <p>Inserts a <code>&lt;delete&gt;</code> command next to the current
 * operation.</p>
 */
class DoDeleteDestObject extends Action
{
	/**
	 * Value of the action's class-name attribute, or empty when it is absent; apply falls back to
	 * it when the operation has no class-name of its own.
	 */
	private String className;
	/**
	 * The single optional argument, or null. When it is set, apply takes the identity only from it
	 * and copies no DNs or entry ids from the operation.
	 */
	private Arg arg = null;

	protected DoDeleteDestObject ( Element elem, RuleStaticContext context )
		throws VRDException
	{
		super ( elem, context );

		className = RuleUtil.getAttrString ( elem, "class-name", "" );
		Arg [] args = Arg.getArgs (elem, context);
		if (args != null)
		{
			// At most one argument is allowed, and the error points at the second one.
			if (args.length != 1)
				throw new VRDException ( 9126,
				      args [1].location, args [1].getTypeElementName () );
			arg = args [0];
			// Only DN or association arguments are accepted, so a wrong argument type fails when
			// the rule loads rather than on each apply.
			switch (args [0].getType ())
			{
				case Arg.TYPE_ASSOCIATION:
				case Arg.TYPE_DN:
					break;

				default:
					throw new VRDException ( 9124,
						arg.location,
						arg.getTypeElementName (),
						elem.getNodeName () );
			}
		}
	}

	boolean apply ( Element elemCommand, RuleDynamicContext context )
		throws VRDException
	{
		String destDn = "";
		String association = "";
		// A local copy, so taking the operation's class name never changes the field shared by
		// later calls.
		String className = this.className;
		Document doc = elemCommand.getOwnerDocument ();
		boolean isSrc = this instanceof DoDeleteSrcObject;

		if (arg != null)
		{
			String value = arg.evaluate ( elemCommand, context ).toString ();
			if (arg.getType () == Arg.TYPE_DN)
				destDn = value;
			else
				association = value;
		}
		else
		{
			// By default, delete using the current operation's attributes.
			association = XdsUtil.getAssociationValue ( elemCommand );
			destDn = elemCommand.getAttributeNS (
				null, isSrc ? "src-dn" : "dest-dn" );
			// getAttributeNS returns an empty string for a missing attribute, which is what the
			// fallback test below checks.
			className = elemCommand.getAttributeNS ( null, "class-name" );
			if (className.length () == 0)
				className = this.className;
		}

		// Check required values
		if (destDn.length () == 0 && association.length () == 0)
			throw new VRDException ( 9145, location, display );

		// Create a delete command
		Element deleteCmd = doc.createElementNS ( null, "delete" );
		// When `when` is 2 the delete goes directly before the current operation; otherwise the
		// null reference makes insertBefore append it as the parent's last child.
		elemCommand.getParentNode ().insertBefore ( deleteCmd,
			when == 2 ? elemCommand : null );
		
		// Empty values are left off rather than written as empty attributes.
		if (className.length () != 0)
			deleteCmd.setAttributeNS ( null, "class-name", className );

		if (destDn.length () != 0)
			deleteCmd.setAttributeNS ( null, "dest-dn", destDn );

		if (association.length () != 0)
		{
			Element assocElem = doc.createElementNS ( null, "association" );
			deleteCmd.appendChild ( assocElem );
			XdsUtil.setNodeText ( assocElem, association );
		}

		XdsUtil.copyAttributeNS ( elemCommand, null, "event-id", deleteCmd );

		// The source variant is always marked direct="src"; the destination variant is marked
		// direct="dest" only when `when` is 3 or forceDirect is set.
		if (isSrc)
		{
			deleteCmd.setAttributeNS ( null, "direct", "src" );
		}
		else if (when == 3 || context.forceDirect)
		{
			deleteCmd.setAttributeNS ( null, "direct", "dest" );
		}

		// Example of the id copies: for the destination variant, src-dn, src-entry-id and
		// dest-entry-id copy across unchanged. For the source variant the sides swap: dest-dn goes
		// to src-dn, dest-entry-id to src-entry-id, and src-entry-id to dest-entry-id.
		if (arg == null)
		{
			// Without an explicit argument, carry over the current
			// operation's object identity.
			XdsUtil.copyAttributeNS (
				elemCommand, null, isSrc ? "dest-dn" : "src-dn",
				deleteCmd, null, "src-dn" );

			XdsUtil.copyAttributeNS (
				elemCommand, null, isSrc ? "dest-entry-id" : "src-entry-id",
				deleteCmd, null, "src-entry-id" );

			XdsUtil.copyAttributeNS (
				elemCommand, null, isSrc ? "src-entry-id" : "dest-entry-id",
				deleteCmd, null, "dest-entry-id" );
		}
		
		// Always false, so this action never reports a stop to a caller such as DoForEach.
		return false;
	}
}
