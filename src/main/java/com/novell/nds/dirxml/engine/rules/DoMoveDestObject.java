/*
 * Adds a move command as a sibling of the current operation. The constructor accepts one or two DN
 * or association arguments: the last is always the new parent, and an earlier one, if present,
 * names the object to move. apply takes the object's identity from that argument or from the
 * operation, evaluates the parent, and writes a move element whose parent child carries either a
 * dest-dn or an association. DoMoveSrcObject reuses this code, with isSrc swapping the sides read
 * and marking direct="src".
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Move-dest-object Action. <code>
 * <!ELEMENT move-dest-object ((arg-dn | arg-association)?, (arg-dn | arg-association))>
 * <!ATTLIST  move-dest-object 
 *    class-name CDATA  #IMPLIED
 * ></code>
 * <p>Inserts a <code>&lt;move&gt;</code> command next to the current
 * operation.</p>
 */
class DoMoveDestObject extends Action
{
	protected String className;
	/**
	 * Optional argument naming the object; when null, the identity and entry ids come from the
	 * operation.
	 */
	protected Arg argTarget = null;
	/**
	 * Required new-parent argument; the constructor fails if it is still null.
	 */
	protected Arg argParent = null;

	protected DoMoveDestObject ( Element elem, RuleStaticContext context )
		throws VRDException
	{
		super ( elem, context );

		className = RuleUtil.getAttrString ( elem, "class-name", "" );
		Arg [] args = Arg.getArgs (elem, context);
		if (args != null)
		{
			// Example: [arg-dn] sets only argParent; [arg-association, arg-dn] sets target by
			// association and parent by DN. A third argument throws on the next line.
			for (int i = 0; i < args.length; i++)
			{
				if (i > 1)
					throw new VRDException ( 9124,
						args[i].location,
						args[i].getTypeElementName (), elem.getNodeName () );
				switch (args[i].getType ())
				{
					case Arg.TYPE_ASSOCIATION:
					case Arg.TYPE_DN:
						// The last argument is the new parent.
						if (i == args.length - 1)
							argParent = args[i];
						else
							argTarget = args[i];
						break;

					default:
						throw new VRDException ( 9124,
							args[i].location,
							args[i].getTypeElementName (), elem.getNodeName () );
				}
			}
		}
		if (argParent == null)
			throw new VRDException ( 9127, location, "arg-dn" );
	}

	boolean apply ( Element elemCommand, RuleDynamicContext context )
		throws VRDException
	{
		String destDn = "";
		String association = "";
		// A local copy so the operation's class name never overwrites the shared field.
		String className = this.className;
		Document doc = elemCommand.getOwnerDocument ();
		boolean isSrc = this instanceof DoMoveSrcObject;

		if (argTarget != null)
		{
			String value = argTarget.evaluate ( elemCommand, context ).toString ();
			if (argTarget.getType () == Arg.TYPE_DN)
				destDn = value;
			else
				association = value;
		}
		else
		{
			// By default, move using the current operation's attributes.
			association = XdsUtil.getAssociationValue ( elemCommand );
			// The source variant reads src-dn, the destination variant dest-dn.
			destDn = elemCommand.getAttributeNS ( null, isSrc ? "src-dn" : "dest-dn" );
			className = elemCommand.getAttributeNS ( null, "class-name" );
			if (className.length () == 0)
				className = this.className;
		}

		// Check required values
		if (destDn.length () == 0 && association.length () == 0)
			throw new VRDException ( 9145, location, display );
		// The parent is evaluated only after the object identity is known to be non-empty, and an
		// empty parent fails the same way.
		String destParent = argParent.evaluate ( elemCommand, context ).toString ();
		if (destParent.length () == 0)
			throw new VRDException ( 9145, location, display );

		// Create a move command
		Element moveCmd = doc.createElementNS ( null, "move" );
		// When `when` is 2 the move goes before the current operation; otherwise a null reference
		// appends it at the end of the parent.
		elemCommand.getParentNode ().insertBefore ( moveCmd,
			when == 2 ? elemCommand : null );
		
		if (className.length () != 0)
		{
			moveCmd.setAttributeNS ( null, "class-name", className );
		}

		if (destDn.length () != 0)
		{
			moveCmd.setAttributeNS ( null, "dest-dn", destDn );
		}
		if (association.length () != 0)
		{
			Element assocElem = doc.createElementNS ( null, "association" );
			moveCmd.appendChild ( assocElem );
			XdsUtil.setNodeText ( assocElem, association );
		}
		XdsUtil.copyAttributeNS ( elemCommand, null, "event-id", moveCmd );
		if (isSrc)
		{
			moveCmd.setAttributeNS ( null, "direct", "src" );
		}
		else if (when == 3 || context.forceDirect)
		{
			moveCmd.setAttributeNS ( null, "direct", "dest" );
		}
		// The same side swap as delete: the destination variant copies src-dn, src-entry-id and
		// dest-entry-id unchanged, while the source variant maps dest-dn and dest-entry-id to the
		// src attributes and src-entry-id to dest-entry-id.
		if (argTarget == null)
		{
			// Without an explicit target argument, carry over the current
			// operation's object identity.
			XdsUtil.copyAttributeNS (
				elemCommand, null, isSrc ? "dest-dn" : "src-dn",
				moveCmd, null, "src-dn" );

			XdsUtil.copyAttributeNS (
				elemCommand, null, isSrc ? "dest-entry-id" : "src-entry-id",
				moveCmd, null, "src-entry-id" );

			XdsUtil.copyAttributeNS (
				elemCommand, null, isSrc ? "src-entry-id" : "dest-entry-id",
				moveCmd, null, "dest-entry-id" );
		}
		// Appended last, so any association element for the object comes before parent.
		Element parentElem = doc.createElementNS ( null, "parent" );
		moveCmd.appendChild ( parentElem );
		// The argument's type, not its value, decides between a dest-dn attribute and an
		// association child.
		if (argParent.getType () == Arg.TYPE_DN)
		{
			parentElem.setAttributeNS ( null, "dest-dn", destParent );
		}
		else
		{
			Element parentAssocElem = doc.createElementNS ( null, "association" );
			parentElem.appendChild ( parentAssocElem );
			XdsUtil.setNodeText ( parentAssocElem, destParent );
		}

		// Always false, so no caller is told to stop.
		return false;
	}
}
