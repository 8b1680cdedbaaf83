/*
 * Handles an add operation by building a query document from the action's arguments, sending it
 * through the destination query processor, and writing what it finds back onto the operation. The
 * constructor checks the arguments: an optional arg-dn first, then arg-match-attr entries. Scope
 * index 2 requires the arg-dn, and every other scope requires a trailing match-attr. In apply,
 * when fromNDS is set, the matched instances replace the operation's association children.
 * Otherwise the single match's src-dn and src-entry-id become the operation's dest-dn and
 * dest-entry-id, or marker values record a multiple or already-associated match.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Find-matching-object Action.
 * <p>Queries the destination for objects matching an <code>&lt;add&gt;</code>
 * and records the match on the operation.</p>
 */
class DoFindMatchingObject extends Action
{
	/**
	 * The scope attribute as written, default "subtree"; it is copied unchanged onto the query
	 * element.
	 */
	private String scopeString;
	/**
	 * Index of the scope in SCOPE_TABLE, 0 when absent. Only the value 2 changes argument
	 * validation and class-name checking.
	 */
	private int scopeInt;
	private Arg [] args;

	protected DoFindMatchingObject ( Element elem, RuleStaticContext context )
		throws VRDException
	{
		super ( elem, context );

		scopeString = RuleUtil.getAttrString ( elem, "scope", "subtree" );
    	scopeInt = RuleUtil.getAttrIndex ( elem, "scope", 0, RuleConstants.SCOPE_TABLE );
		args = Arg.getArgs ( elem, context );
		// With no arguments, the error names the argument the chosen scope needs: arg-dn for index
		// 2, otherwise arg-match-attr.
		if (args == null || args.length == 0)
		{
			throw new VRDException (
				9127, location, (scopeInt == 2) ? "arg-dn" : "arg-match-attr");
		}
		for (int i = 0; i < args.length; i++)
		{
			switch (args[i].getType ())
			{
				case Arg.TYPE_DN:
					// An arg-dn is only allowed as the first argument.
					if (i > 0)
					{
						throw new VRDException (
							9124, args[i].location,
							args[i].getTypeElementName (), elem.getNodeName () );
					}
					break;

				case Arg.TYPE_MATCH_ATTR:
					break;

				default:
					throw new VRDException (
						9124, args[i].location,
						args[i].getTypeElementName (), elem.getNodeName () );
			}
		}

		// Ensure that scope="base" is used with an arg-dn.
		if (scopeInt == 2 && args[0].getType () != Arg.TYPE_DN)
		{
			throw new VRDException (
				9127, location, "arg-dn" );
		}

		// Other scopes need a trailing arg-match-attr.
		if (scopeInt != 2 && args[args.length - 1].getType () != Arg.TYPE_MATCH_ATTR)
		{
			throw new VRDException (
				9127, location, "arg-match-attr" );
		}
	}

	boolean apply ( Element operation, RuleDynamicContext context )
		throws VRDException
	{
		// Only a non-namespaced add is accepted; any other operation throws at the else branch.
		if (operation.getNamespaceURI () == null && operation.getLocalName ().equals ( "add" ))
		{
			//
			// Don't run this operation if the Destination DN is already set
			//
			if ((staticContext.fromNDS && XdsUtil.getAssociationValue ( operation ).length () != 0) ||
				 (!staticContext.fromNDS && operation.getAttributeNS ( null, "dest-dn" ).length () != 0) )
			{
				// Already resolved: an association when fromNDS is set, otherwise a dest-dn. The
				// operation is left untouched.
				return false;
			}

			String className = RuleUtil.getAttrString ( operation, "class-name", null );
			// A separate document, so values taken from the operation must be imported before they
			// are attached.
			Element input = NdsDtd.createDoc ( "input" );
			Document doc = input.getOwnerDocument ();

			Element query = doc.createElementNS ( null, "query" );
			input.appendChild ( query );
			query.setAttributeNS ( null, "class-name", className );
			query.setAttributeNS ( null, "scope", scopeString );

			///////////////////////////////////////////////////////////////////
			// Find available Destination DN
			///////////////////////////////////////////////////////////////////
			Element discoSearchClass = null;
			String discoDestDN = null;

			//
			// Check if args[0] is an arg-dn.
			//
			int nxtArg = 0;
			// An arg-dn becomes the query's dest-dn, and nxtArg moves past it so the loop below
			// sees only match attributes.
			if (args[0].getType () == Arg.TYPE_DN)
			{
				discoDestDN = args[0].evaluate ( operation, context ).toString ();
				nxtArg++;
				if ( discoDestDN.length () == 0 )
				{
					//
					// Dest DN passed as parameter may be empty.  If it is, we fail
					// because the parameter has been specified and it failed to
					// evaluate to anything.
					//
					throw new VRDException ( 9145, location, display );
				}
				query.setAttributeNS ( null, "dest-dn", discoDestDN);
			}

			discoSearchClass = doc.createElementNS ( null, "search-class" );
			query.appendChild ( discoSearchClass );
			discoSearchClass.setAttributeNS ( null, "class-name", className );

			for (int i = nxtArg ; i < args.length ; i++)
			{
				Element searchAttr = doc.createElementNS ( null, "search-attr" );
				query.appendChild ( searchAttr );
				searchAttr.setAttributeNS ( null, "attr-name", args[i].getName () );
				// The evaluated result is used as an Element; null means the argument produced
				// nothing.
				Element value = (Element) args [i].evaluate ( operation, context );
				if ( value == null )
				{
					// The argument gave no value; fall back to the operation's
					// own values for the attribute.
					Element attrs[] = RuleUtil.getValues ( operation, args[i].getName(), 1 );
					// If the operation has no values for a match attribute either, the action
					// returns without querying and changes nothing.
					if ( attrs == null )
					{
						return false;
					}

					for ( int k = 0; k < attrs.length ; k++ )
					{
						// importNode makes a deep copy owned by the query document; the
						// operation's own nodes are not moved.
						searchAttr.appendChild ( doc.importNode ( attrs[k], true ) );
					}
				}
				else
				{
					searchAttr.appendChild ( doc.importNode ( value, true ) );
				}
			}

			query.appendChild ( doc.createElementNS ( null, "read-attr" ) );

			Element output =
				context.destQueryProcessor.query ( doc
			                     ).getDocumentElement ();

			NodeList instances =
				XdsUtil.getElementsByTagNameNS ( output, null, "instance" );

			// Matches are counted from the instance elements anywhere in the query output.
			int count = instances.getLength ();
			if (count == 0)
			{
				// No matches found.
				staticContext.tracer.trace ( 3,
					"rct_no_matches", RuleConstants.messageSource );

				return false;
			}

			if (staticContext.fromNDS)
			{
				// Remove existing associations before adding the matches.
				Element nextValueElem =
					XdsUtil.getFirstChildElementByTagNameNS (
							operation, null, "association" );

				// The first association child is looked up again after each removal, so every
				// existing association is removed before any match is added.
				while ( nextValueElem != null )
				{
					operation.removeChild( nextValueElem);

					nextValueElem =
						XdsUtil.getFirstChildElementByTagNameNS (
								operation, null, "association" );
				}

				String associationValue;
				// Each match is inserted as the first child, so the order ends up reversed:
				// instances A then B leave B's association before A's.
				for (int i = 0; i < count; i++ )
				{
					Element discoSearchResults = (Element)instances.item ( i );
					// Stop if the class name doesn't match
					if ((scopeInt == 2) && className.length () != 0 &&
					    !className.equalsIgnoreCase ( RuleUtil.getAttrString ( discoSearchResults, "class-name", null ) ))
					{
						return false;
					}

					associationValue = XdsUtil.getAssociationValue ( discoSearchResults );
					Document operationDoc = operation.getOwnerDocument ();
					Element nextVal =
						operationDoc.createElementNS ( null, "association" );
					XdsUtil.setNodeText ( nextVal, associationValue );
					operation.insertBefore ( nextVal, operation.getFirstChild () );

					// The level check avoids building trace arguments that would be discarded.
					if (staticContext.tracer.getLevel () >= 3)
					{
						staticContext.tracer.trace ( "rct_match_found_app",
						                             RuleConstants.messageSource,
									    discoSearchResults.getAttributeNS ( null, "src-dn" ),
									    associationValue );
					}
				}
			}
			else // (!staticContext.fromNDS)
			{
				//
				// Don't run this operation if the class name doesn't match
				//
				if ((scopeInt != 2) || className.length () == 0 ||
					className.equalsIgnoreCase ( RuleUtil.getAttrString ( (Element)instances.item ( 0 ), "class-name", null ) ))
				{
					if (staticContext.tracer.getLevel () >= 3)
					{
						for (int i = 0; i < count; i++)
						{
							Element discoSearchResults = (Element)instances.item ( i );
							staticContext.tracer.trace ( "rct_match_found_edir",
										     RuleConstants.messageSource,
										     discoSearchResults.getAttributeNS ( null, "src-dn" ) );
						}
					}

					Element discoResults = (Element)instances.item ( 0 );
					// With more than one match, no match is picked; dest-dn gets a fixed marker
					// and dest-entry-id gets -1.
					if (count > 1)
					{
						operation.setAttributeNS ( null, "dest-dn", "\ufffd" );
						operation.setAttributeNS ( null, "dest-entry-id", String.valueOf ( -1L ) );
					}
					else if ( (!XdsUtil.getAssociationValue ( discoResults ).equals ( "" )) ||
					     XdsUtil.getAssociationState ( discoResults ).equals ("disabled") )
					{
						operation.setAttributeNS ( null, "dest-dn", "\ufffc" );
						operation.setAttributeNS ( null, "dest-entry-id", String.valueOf ( -1L ) );
					}
					else
					{
						// Otherwise the match's source-side DN and entry id become the operation's
						// destination values.
						operation.setAttributeNS ( null, "dest-dn", discoResults.getAttributeNS ( null, "src-dn" ) );
						operation.setAttributeNS ( null, "dest-entry-id", discoResults.getAttributeNS ( null, "src-entry-id" ) );

					}
				}
			}
		}
		else
		{
			throw new VRDException ( 9146, location, "do-find-matching-object", operation.getNodeName () );
		}

		// Always false, whichever path was taken.
		return false;
	}
}
