package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class DoTraceMessage extends Action {
	private Arg argString = null;
	private int level;
	private int color;

	protected DoTraceMessage(Element elm, RuleStaticContext staticContext) throws VRDException {
		super(elm, staticContext);

		// get tracing information at level and in color color

		level = RuleUtil.getAttrInt(elm, "level", 0, false, 0, Integer.MAX_VALUE);
		// The color name must be one of COLOR_TABLE; the default 13 is the fourteenth entry,
		// "brpurple".
		color = RuleUtil.getAttrIndex(elm, "color", 13, COLOR_TABLE);

		// get the message to trace

		Arg args[] = Arg.getArgs(elm, staticContext);
		if ((args == null) || (args.length == 0)) {
			throw new VRDException(9127, location, "arg-string");
		}
		for (int i = 0; i < args.length; i++) {
			// Exactly one argument is allowed, so any second argument is rejected before its type
			// is checked.
			if (i > 0) {
				throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), elm.getNodeName());
			}
			switch (args[i].getType()) {
			case Arg.TYPE_STRING:
				argString = args[i];
				break;
			default:
				throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), elm.getNodeName());
			}
		}
		if (argString == null) {
			throw new VRDException(9127, location, "arg-string");
		}
	}

	boolean apply(Element input, RuleDynamicContext dynamicContext) throws VRDException {
		// if tracing is on at level, create trace message and trace it at level
		// in color color.
		if (staticContext.tracer.getLevel() >= level) { // only create trace
			// message if it
			// will be
			// traced
			String message = argString.evaluate(input, dynamicContext).toString();
			// Pushing the negated current indent makes the trace message start at column zero.
			staticContext.tracer.pushIndent(-staticContext.tracer.getIndent());
			try {
				// The nested finally blocks undo color and indent in reverse order even if tracing
				// throws.
				staticContext.tracer.pushColorAlways(color);
				try {
					staticContext.tracer.trace(level, message);
				} finally {
					staticContext.tracer.popColorAlways();
				}
			} finally {
				staticContext.tracer.popIndent();
			}
		}
		return false;
	}

	/**
	 * tracing colors
	 */
	private static final String[] COLOR_TABLE = { "black", "blue", "green", "cyan", "red", "purple", "brown", "grey", "drgrey", "brblue", "brgreen", "brcyan", "brred", "brpurple", "yellow", "white" };
}
