/*
 * Resolves attribute-set names against the stylesheet on first instantiation, caches the sets it
 * finds, and instantiates them in name order on each call; unknown names draw a warning and are
 * skipped.
 */
package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;
import com.novell.xsl.result.ResultHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class AttributeSetCollection {

	AttributeSetCollection (Collection names) {
		// Copies the names, so later changes to the caller's collection do not affect this one.
		this.names = new ArrayList (names);
	}

	//
	//	resolve names at instantiation time
	//
	void instantiate (ProcessingEnv env, Node node,
									ResultHandler resultHandler)
									throws XSLException {
		// Names resolve only once, so a missing set is warned about only on the first call.
		if (sets == null) {
			sets = new ArrayList ();
			Stylesheet s = env.getStylesheet ();
			for (Iterator i = names.iterator (); i.hasNext (); ) {
				ExpandedQName expName = (ExpandedQName)i.next ();
				AttributeSet set = s.getAttributeSet (expName);
				if (set != null)
					sets.add (set);
				else
					env.reportWarning (null,
							"pe4", new String[] {expName.getQName ()});
			}
		}
		for (Iterator i = sets.iterator (); i.hasNext (); ) {
			AttributeSet set = (AttributeSet)i.next ();
			set.instantiate (env, node, resultHandler);
		}
	}

	private List names;
	private List sets = null;
}
