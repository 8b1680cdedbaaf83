package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xsl.XSLException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
	An xsl:attribute-set
*/
public class AttributeSet implements Template {


	/**
		create an attribute set
		@param name the name of this attribute set
		@param useAttributeSets list of other attribute sets named in this
		attribute-set's use-attribute-sets attribute
		@param templates array of templates that are the value of the
		attribute
		@param importPrecedence import precedence of this attribute set
		@param nsContext node used to provide namespace context for
		parsing
	*/
	public AttributeSet (ExpandedQName name, Collection useAttributeSets,
							Template[] templates, int importPrecedence,
							Node nsContext) {
		this.name = name;
		// An empty use-attribute-sets list is treated the same as none.
		if (useAttributeSets == null || useAttributeSets.size () == 0)
			attributeSets = null;
		else
			attributeSets = new AttributeSetCollection (
							useAttributeSets);
		importance = importPrecedence;
		this.nsContext = nsContext;
		// The templates are copied into a list so that merge() can add to it without touching the
		// caller's array.
		attributes = new ArrayList ();
		for (int i = 0; i < templates.length; i++)
			attributes.add (templates[i]);
	}

	/** @return the name of this attribute-set */
	public ExpandedQName getName () {
		return name;
	}

	/**
		merge another attribute set into this one
	*/
	public void merge (AttributeSet another) throws XSLException {
		for (Iterator i = another.attributes.iterator ();
						i.hasNext (); )
			attributes.add (i.next ());
		// After merging, attributes are ordered by ascending importance, then by position. The
		// most important ones are output last.
		Collections.sort (attributes, new AttributeTemplateComparator ());
	}

	/**
		Put the attributes in this set into the current result
		node
	*/
	public void instantiate(ProcessingEnv env, Node node, ResultHandler resultHandler)
			throws XSLException {

		// A nesting count above 0 means this set is already being instantiated through a
		// use-attribute-sets cycle. pe3 is reported and nothing is output for the inner call.
		if (nesting > 0) {
			env.reportError (getNamespaceContext (),
								"pe3", name.getQName ());
			return;
		}
		nesting++;
		env.getContext ().pushState ();
		try {
			env.pushParameters ();
			try {
				// Attribute sets named in use-attribute-sets are output before this set's own
				// attributes.
				if (attributeSets != null)
					attributeSets.instantiate (env, node,
											resultHandler);
				for (Iterator i = attributes.iterator ();
								i.hasNext (); ) {
					AttributeTemplate att =
						(AttributeTemplate) i.next ();
					att.instantiate (env, node,
												resultHandler);
				}
			}
			finally {
				env.popParameters ();
			}
		}
		finally {
			env.getContext ().popState ();
			// The count is decremented in finally, so an exception does not leave the set blocked
			// as cyclic.
			nesting--;
		}
	}
	public Node getNamespaceContext () {
		return 	nsContext;
	}

	public void dump (PrintWriter out, int level) {
		Util.indent (out, level);
		out.println ("attribute-set");
		Util.indent (out, level+1);
		out.println ("name: " + name.getQName ());
		Util.indent (out, level+1);
		out.println("attributes: " );
		for (Iterator i = attributes.iterator ();
					i.hasNext (); ) {
			AttributeTemplate att =
				(AttributeTemplate) i.next ();
			att.dump (out, level+2);
		}
	}

	static class AttributeTemplateComparator implements Comparator {
		public int compare (Object a, Object b) {
			AttributeTemplate at1 = (AttributeTemplate)a;
			AttributeTemplate at2 = (AttributeTemplate)b;
			if (at1.getImportance () != at2.getImportance ())
				return at1.getImportance ()-
							at2.getImportance ();
			else
				return at1.getPosition ()-
								at2.getPosition ();
		}
	}
	private ExpandedQName name;
	private AttributeSetCollection attributeSets;
	private List attributes;
	private int importance;
	private Node nsContext;

	//
	//	number of nested AttributeSets currently being
	//	invoked. This is checked to catch
	//	cyclic references
	//
	private int nesting = 0;
}
