package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenUniqueName extends Token {

    private String name;
    private int counterStart;
    private int counterDigits;
    private String scope;
    private boolean counterPad;

    /** an optional leading container or class argument, then one or more arg-string arguments */
    Arg[] args;

    TokenUniqueName(Element node, RuleStaticContext staticContext, boolean legacy)
	throws VRDException {
	super(node, staticContext, legacy);

	this.name = RuleUtil.getAttrString(node, "name", "[Entry].rdn");
	// The identity check only holds when getAttrString hands back the default literal itself; when
	// fromNDS is set, the name attribute is required.
	if (staticContext.fromNDS && name == "[Entry].rdn")       // name attribute not given
	    throw new VRDException(9122, location,
		"name", node.getNodeName());

	// Counter start is bounded to 0..134217727 and digits to 0..11.
	this.counterStart = RuleUtil.getAttrInt(node, "counter-start", 1, false, 0, 134217727);
	this.counterDigits = RuleUtil.getAttrInt(node, "counter-digits", 1, false, 0, 11);
	this.counterPad = RuleUtil.getAttrBoolean (node, "counter-pad", true);

	this.scope = RuleUtil.getAttrString(node, "scope", "subtree");
	if (! (scope.equals("subtree") ||
	       scope.equals("subordinates")) )
	    throw new VRDException(9128, location,
		scope, "scope", node.getNodeName());

	args = Arg.getArgs(node, staticContext);
	if (args == null || args.length == 0) {
	    //missing required arg element
	    throw new VRDException(9127,
							location, "arg-string");
	}

	// validate arg elements contents
	boolean atLeastOneArgString = false;
	// Types 1 and 3 may appear only as the first argument; type 6 is the arg-string; any other
	// type is rejected.
	for (int i = 0; i < args.length; i++) {
	     switch (args[i].getType()) {
		case Arg.TYPE_ASSOCIATION:
		case Arg.TYPE_DN:
		    if (i > 0)
			// these argument types must be the first child
			throw new VRDException(9124,
			args[i].location, args[i].getTypeElementName(), node.getNodeName());
		    break;
		case Arg.TYPE_STRING:
		    atLeastOneArgString = true;
		    break;
		default:     // other argument types not allowed
		    throw new VRDException(9124,
		    args[i].location, args[i].getTypeElementName(), node.getNodeName());
	    }
	}

	// A leading type 1 or 3 argument alone is not enough; at least one arg-string must follow.
	if (atLeastOneArgString == false)
	    throw new VRDException(9127, location, "arg-string");
    }

    Object expand(Element input, RuleDynamicContext dynamicContext)
	throws VRDException {
	String containerDN = null;
	String className = input.getAttributeNS(null, "class-name");
	String srchPrefix = "";
	int startIdx = 0;

	// a leading non-string argument supplies the search base
	switch (args[0].getType()) {
	case Arg.TYPE_ASSOCIATION:
	    containerDN = args[0].evaluate(input, dynamicContext).toString();
	    startIdx++;
	    break;
	// Type 3 falls through to the default break, so it behaves the same as type 1.
	case Arg.TYPE_DN:
	    containerDN = args[0].evaluate(input, dynamicContext).toString();
	    startIdx++;
	default:
	    break;
	}

	String arg2 = "";
	int counter = counterStart;

	// Each arg-string is tried in order; after they run out, the last one is reused with a rising
	// counter until a search returns nothing.
	for(int n = startIdx;; n++) {
	    if ( n < args.length ) {
		// try each arg-string value as is
		arg2 = args[n].evaluate(input, dynamicContext).toString();
	    } else {
		// the last arg-string value becomes the prefix for the counter
		if ( n == args.length )
		    srchPrefix = new String(arg2);

		// calculate int count value
		String count = Integer.toString(counter++);
		// Once the counter needs more digits than counterDigits allows, expansion fails; e.g. with
		// 2 digits, counter 100 throws.
		if ( count.length() > counterDigits )
		    throw new VRDException(9144, location);
		// pad with leading zeroes
		if ( counterPad == true)
		    while( count.length() < counterDigits )
			count = "0" + count;
		// concatenate
		arg2 = srchPrefix + count;
	    }

	    // search
	    if ( dynamicContext.destQueryProcessor.search(scope, null, containerDN, className, name, arg2, null).isEmpty() )
		break;
	}

	return (arg2);
    }
}
