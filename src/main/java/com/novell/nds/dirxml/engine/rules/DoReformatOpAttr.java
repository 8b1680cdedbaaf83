/*
 * Replaces every value of the named attribute in an operation with the result of evaluating a
 * single value or structured-value argument. Each old value is bound as the local variable
 * current-value while it is evaluated. The variable's previous binding is restored in finally, or
 * removed if there was none.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.Element;

/**
 * Reformat-op-attr Action. <code>
 * <!ELEMENT reformat-op-attr (arg-value)>
 * <!ATTLIST  reformat-op-attr 
 *	  name CDATA  #REQUIRED
 * ></code>
 */
class DoReformatOpAttr extends Action
{
	/**
	 * Local variable name through which the argument sees the value being reformatted.
	 */
	private final static String CURRENT_VALUE = "current-value";

	/**
	 * Required attribute name; it selects which values apply rewrites.
	 */
	private String name;
	private Arg argValue = null;

	protected DoReformatOpAttr ( Element elem, RuleStaticContext context )
		throws VRDException
	{
		super ( elem, context );

		name = RuleUtil.getAttrString ( elem, "name", null );
		Arg [] args = Arg.getArgs (elem, context);
		if (args == null || args.length == 0)
			throw new VRDException ( 9127, location, "arg-value" );
		// Only one argument is allowed; the second is reported as the error.
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
				throw new VRDException ( 9124,
					args[i].location,
					args[i].getTypeElementName (), elem.getNodeName () );
			switch (args[i].getType ())
			{
				case Arg.TYPE_VALUE:
				case Arg.TYPE_STRUCTURED_VALUE:
					argValue = args[i];
					break;
				
				default:
					throw new VRDException ( 9124,
						args[i].location,
						args[i].getTypeElementName (), elem.getNodeName () );
			}
		}
		if (argValue == null)
			throw new VRDException ( 9127, location, "arg-value" );
	}

	boolean apply ( Element operation, RuleDynamicContext context )
		throws VRDException
	{
		Element [] values = RuleUtil.getValues (
			operation, name, 3 );
		// With no values for the attribute, the operation is left unchanged.
		if (values != null)
		{
			// Reformat each existing value.
			Object oldValue = context.localVariables.get ( CURRENT_VALUE );
			try
			{
				for (int i = 0; i < values.length; i++)
				{
					// Set the variable before evaluating the Arg.
					NodeSet newValue = new NodeSet ();
					newValue.add ( values [i] );
					context.localVariables.put ( CURRENT_VALUE, newValue );
					// The result is used as an Element and takes the old value's place in the same
					// parent, so the value order is kept.
					Element newAttrValue = (Element) argValue.evaluate ( operation, context );
					// Replace the old child with the new one.
					values [i].getParentNode ().replaceChild ( newAttrValue, values [i] );
				}
			}
			finally
			{
				if (oldValue != null)
					context.localVariables.put ( CURRENT_VALUE, oldValue );
				else
					context.localVariables.remove ( CURRENT_VALUE );
			}
		}

		// Always false.
		return false;
	}
}
