package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.Element;

/**
 * Reads a named attribute from the source object: the current one, or one picked by a DN or
 * association arg.
 */
class TokenSrcAttr extends Token
{
	private String name;
	private String className;
	private Arg arg = null;

	//--------------------------------------------------------------------------------------
	// TokenSrcAttr

	TokenSrcAttr(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);

		// Cache the name and class-name attributes.

		name = RuleUtil.getAttrString(e, "name", null);
		className = RuleUtil.getAttrString(e, "class-name", "");

		// Get the arg.  There can be none or exactly one.

		Arg[] a = Arg.getArgs(e, ctx);

		if (a != null)
		{
			// No arg or exactly one is allowed; two or more fail at load time, reporting the
			// second one.
			if (a.length == 1)
			{
				arg = a[0];

				// The only args it can take are the tokens that return a DN.

				switch (a[0].getType())
				{
					// Association and DN args are the only accepted ones; expand passes the first
					// as the association value and the second as the DN.
					case Arg.TYPE_ASSOCIATION:
					case Arg.TYPE_DN:
						break;
					default:
						throw new VRDException(9124,
							arg.location, arg.getTypeElementName(), e.getNodeName());
				}
			}
			else if (a.length > 1)
			{
				throw new VRDException(9126,
					a[1].location, a[1].getTypeElementName());
			}
		}
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx) throws VRDException
	{
		int dataType = 1;
		if (nodesetContext == false)
		{
			// In string context the value type flag 4 is added to the lookup, so only the first
			// value is read as text.
			dataType |= 4;
		}

		Element[] n = null;

		// Get the source object instance.  If there is an arg, we use it to get the
		// instance from the source query processor.

		Element srcInst = null;

		if (arg == null)
		{
			srcInst = RuleUtil.getSrcInstance(input, name, staticContext, ctx);
		}
		else
		{
			String strArg = arg.evaluate(input, ctx).toString();
			// Exactly one of assocValue and dn is non-null, chosen by the arg type checked in the
			// constructor.
			String assocValue = (arg.getType() == Arg.TYPE_ASSOCIATION) ? strArg : null;
			String dn = (arg.getType() == Arg.TYPE_DN) ? strArg : null;

			srcInst = ctx.srcQueryProcessor.readObject(assocValue, dn, className, name);
		}

		// Loop over the source object instance finding the attributes
		// that match the name attribute.

		if (srcInst != null)
		{
			n = RuleUtil.getValues(srcInst, name, dataType);

			if (n != null && nodesetContext == false)
			{
				// In string context only the first matching value counts.
				return XdsUtil.getNodeText(n[0]);
			}
		}

		// Determine if we're sending back a nodeset or just a string.

		if (nodesetContext == false)
		{
			// String context with nothing found yields the empty string, not null.
			return "";
		}

		// Nodeset context always returns a nodeset, empty when the object or attribute is missing.
		NodeSet ns = new NodeSet();

		if (n != null)
		{
			for (int i = 0; i < n.length; i++)
			{
				ns.add(n[i]);
			}

			return ns;
		}

		return ns;
	}
}
