package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.Entry;
import com.novell.nds.dirxml.engine.SchemaCache;
import com.novell.nds.dirxml.engine.StringUtil;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import novell.jclient.JCClassDef;
import novell.jclient.JCContext;
import novell.jclient.JCException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
	This class stores a representation of the filter document, and
	implements functions that use the filter.
*/
public class Filter implements RuleConstants {
	/**
	 * Side indexes used for every two-element per-side array below, so they must stay 0 and 1.
	 */
	public static final int SUB = 0;
	public static final int PUB = 1;

	/**
	 * Modes are ordered from least to most restrictive; filterDocument and getClassAttrs compare
	 * them numerically, so the order of these values matters.
	 */
	public static final int SYNC_SYNC = 0;
	public static final int SYNC_RESET = 1;
	public static final int SYNC_NOTIFY = 2;
	public static final int SYNC_IGNORE = 3;

	/**
	 * Class filters only recognise "sync" and "ignore"; the first three entries all map to "sync"
	 * so that the index of "sync" is SYNC_SYNC.
	 */
	private static final String[] CLASS_SYNC_MODE_TABLE = {
		"sync",
		"sync",
		"sync",
		"ignore"
	};

	/**
	 * Indexed by the SYNC_* values, so the order must match those constants.
	 */
	private static final String[] ATTR_SYNC_MODE_TABLE = {
		"sync",
		"reset",
		"notify",
		"ignore"
	};

	public static final int MERGE_DEFAULT = 0;
	public static final int MERGE_EDIR = 1;
	public static final int MERGE_APP = 2;
	public static final int MERGE_NONE = 3;

	private static final String[] MERGE_AUTH_TABLE = {
		"default",
		"edir",
		"app",
		"none"
	};

	/**
	 * Collects, per association, the reset-mode attributes removed by filterNotifyAttrs, with the
	 * operation and entry they came from.
	 */
	public static class ResetItem {

		private ArrayList attrNames = new ArrayList();
		private String className;
		private String opName;
		private String association;
		private Entry entry;

		/**
		 * Items without an association, without a resolvable entry, or not an add or modify are
		 * silently skipped, so no reset item is recorded for them.
		 */
		private static void addResetItem(List resetItems, String attrName, Element item, int side) {
			String itemOp = item.getNodeName();

			String association = XdsUtil.getAssociationValue(item);
			if (association == null || association.length() == 0) {
				return;
			}

			Entry entry;
			try {
				// The subscriber side reads the source entry and the publisher side reads the
				// destination entry; lookup failures are treated like a missing entry.
				entry = side == SUB ? XdsUtil.getSrcEntry(item) : XdsUtil.getDestEntry(item);
			}
			catch (VRDException e) {
				entry = null;
			}

			if (entry == null) {
				return;
			}

			if (!itemOp.equals("add") && !itemOp.equals("modify")) {
				return;
			}

			ResetItem resetItem = null;

			// There is no break, so if several items share an association, the last one found
			// wins; addResetItem itself never adds a duplicate.
			for (int i = 0; i < resetItems.size(); i++) {
				ResetItem ri = (ResetItem) resetItems.get(i);
				if (ri.association.equals(association)) {
					resetItem = ri;
				}
			}

			// First attribute for this association creates the item; later ones merge into it
			// without duplicating names.
			if (resetItem == null) {
				resetItem = new ResetItem(item.getAttributeNS(null, "class-name"),
						itemOp, association, entry);
				resetItems.add(resetItem);
				resetItem.attrNames.add(attrName);
			}
			else {
				if (!resetItem.attrNames.contains(attrName)) {
					resetItem.attrNames.add(attrName);
				}

				// An add takes precedence over a modify for the same association, so once an add
				// is seen the item stays an add.
				if (itemOp.equals("add")) {
					resetItem.opName = item.getNodeName();
				}
			}
		}

		private ResetItem(String className, String opName, String association, Entry entry) {
			this.className = className;
			this.opName = opName;
			this.association = association;
			this.entry = entry;
		}

		public String[] getAttrNames() {
			return (String[]) attrNames.toArray(new String[attrNames.size()]);
		}

		public String getClassName() {
			return className;
		}

		public String getOpName() {
			return opName;
		}

		public String getAssociation() {
			return association;
		}

		public Entry getEntry() {
			return entry;
		}

	}

	/**
		Storage container for attribute filtering information.
	*/
	public static class AttrEntry {
		/**
		 * Per-side arrays are indexed by SUB and PUB.
		 */
		private String attrName;
		private int[] syncMode = new int[2];
		private int mergeAuthority;
		private boolean[] mergeSource = new boolean[2];
		private boolean pubOptimizeModify;

		private AttrEntry(
			Element elem,			//... <filter-attr>
			TreeMap attrs)		//... storage container
		throws VRDException
		{
			if (!elem.getLocalName().equals("filter-attr") || elem.getNamespaceURI() != null) {
				throw new VRDException(9124, RuleUtil.getNodeLocation(elem), elem.getNodeName(),
						"filter-attr");
			}

			attrName = RuleUtil.getAttrString(elem, "attr-name", null);
			// Duplicate attribute names within one class are rejected; the class's map compares
			// names ignoring case, so "CN" and "cn" collide.
			if (attrs.put(attrName, this) != null) {
				throw new VRDException(9019, RuleUtil.getNodeLocation(elem),
						elem.getNodeName(), attrName);
			}

			// A missing subscriber or publisher attribute defaults to ignore.
			syncMode[SUB] = RuleUtil.getAttrIndex(elem, "subscriber", SYNC_IGNORE,
						ATTR_SYNC_MODE_TABLE);

			syncMode[PUB] = RuleUtil.getAttrIndex(elem, "publisher", SYNC_IGNORE,
						ATTR_SYNC_MODE_TABLE);

			mergeAuthority = RuleUtil.getAttrIndex(elem, "merge-authority", MERGE_DEFAULT,
						MERGE_AUTH_TABLE);

			pubOptimizeModify = RuleUtil.getAttrBoolean(elem, "publisher-optimize-modify", true);

			// A side is a merge source only when it syncs the attribute and merge authority allows
			// it; for example, subscriber "sync" with authority "app" gives false.
			mergeSource[SUB] = syncMode[SUB] == SYNC_SYNC
								&& (mergeAuthority == MERGE_DEFAULT || mergeAuthority == MERGE_EDIR);
			mergeSource[PUB] = syncMode[PUB] == SYNC_SYNC
								&& (mergeAuthority == MERGE_DEFAULT || mergeAuthority == MERGE_APP);

			// Both sides can't be RESET.
			if (syncMode[SUB] == SYNC_RESET && syncMode[PUB] == SYNC_RESET) {
				throw new VRDException(9026, RuleUtil.getNodeLocation(elem),
						elem.getNodeName(), attrName);
			}
		}

		/**
			@return the name of the attribute corresponding to this entry.
		*/
		public String getName() {
			return attrName;
		}

		/**
			@param side	SUB or PUB
			@return the sync mode applicable to the given side.
		*/
		public int getSyncMode(int side) {
			return syncMode[side];
		}

		/**
			@return the index of the merge-authority value of this attribute.
		*/
		public int getMergeAuthority() {
			return mergeAuthority;
		}

		/**
			Asks whether the appropriate server (subscriber or publisher) can
			be considered the source of this attribute when merging.<p>

			@param side	SUB | PUB
			@return true/false
		*/
		public boolean isMergeSource(int side) {
			return mergeSource[side];
		}

		/**
			Asks whether modifies of this attribute may be optimized on the
			given side. For the publisher this also requires pubOptimizeModify.

			@param side	SUB | PUB
		*/
		public boolean getOptimizeModify(int side) {
			// Side 1 is PUB. Notify attributes never allow the optimization on either side.
			if (side == 1) {
				return pubOptimizeModify && syncMode[side] != SYNC_NOTIFY;
			}
			else {
				return syncMode[side] != SYNC_NOTIFY;
			}
		}
	}


	/**
		Storage container for class filtering information.
	*/
	public static class ClassEntry {
		private TreeMap attrs;
		private int[] syncMode;
		private boolean pubCreateHomeDir;
		private boolean pubTrackTemplate;
		private String className;
		/**
		 * True for a side when any attribute of the class is notify or reset on that side;
		 * filterNotifyAttrs uses it to skip classes quickly.
		 */
		private boolean[] hasNotifyAttrs = {false, false};

		private ClassEntry(
			Element elem,			//... <filter-class>
			TreeMap classes)	//... storage container
		throws VRDException
		{
			// Attribute lookups in this class ignore case.
			attrs = new TreeMap(StringUtil.getCaseIgnoreComparator());
			syncMode = new int[2];

			if (!elem.getLocalName().equals("filter-class") || elem.getNamespaceURI() != null) {
				throw new VRDException(9124, RuleUtil.getNodeLocation(elem),
						elem.getNodeName(), "filter-class");
			}

			className = RuleUtil.getAttrString(elem, "class-name", null);
			// Duplicate class names within the filter are rejected, ignoring case.
			if (classes.put(className, this) != null) {
				throw new VRDException(9019, RuleUtil.getNodeLocation(elem),
						elem.getNodeName(), className);
			}

			syncMode[SUB] = RuleUtil.getAttrIndex(elem, "subscriber", SYNC_IGNORE,
					CLASS_SYNC_MODE_TABLE);

			syncMode[PUB] = RuleUtil.getAttrIndex(elem, "publisher", SYNC_IGNORE,
					CLASS_SYNC_MODE_TABLE);

			pubCreateHomeDir = RuleUtil.getAttrBoolean(elem, "publisher-create-homedir", true);
			pubTrackTemplate = RuleUtil.getAttrBoolean(elem, "publisher-track-template-member",
					false);

			// Only element children are parsed; text and comments between them are skipped.
			for (Node cnode = elem.getFirstChild(); cnode != null;
							cnode = cnode.getNextSibling())
			{
				if (cnode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				AttrEntry ae = new AttrEntry((Element) cnode, attrs);

				hasNotifyAttrs[SUB] |= (ae.getSyncMode(SUB)==SYNC_NOTIFY);
				hasNotifyAttrs[SUB] |= (ae.getSyncMode(SUB)==SYNC_RESET);
				hasNotifyAttrs[PUB] |= (ae.getSyncMode(PUB)==SYNC_NOTIFY);
				hasNotifyAttrs[PUB] |= (ae.getSyncMode(PUB)==SYNC_RESET);

				// Naming attributes always allow the publisher modify optimization.
				if (!ae.getOptimizeModify(PUB)) {
					// If the schema cache has no definition for the class, no naming attribute
					// override is applied.
					JCClassDef jcclassdef = SchemaCache.getClassDef(className);
					if (jcclassdef != null) {
						String[] naming = jcclassdef.getNamingAttributes();
						if (naming != null) {
							for (int i = 0; i < naming.length; i++) {
								if (ae.attrName.equalsIgnoreCase(naming[i])) {
									ae.pubOptimizeModify = true;
									break;
								}
							}
						}
					}
				}
			}
		}

		/**
			@return the name of the class corresponding to this entry.
		*/
		public String getName() {
			return className;
		}

		/**
			@param side	SUB or PUB
			@return the sync mode applicable to the given side.
		*/
		public int getSyncMode(int side) {
			return syncMode[side];
		}

		/**
			@return true if home directory should be created for users of this class
		*/
		public boolean getPubCreateHomeDir() {
			return pubCreateHomeDir;
		}

		/**
			@return true if template info should be maintained by the publisher for users of this class
		*/
		public boolean getPubTrackTemplate() {
			return pubTrackTemplate;
		}

		/**
			Gets the set of attribute special data corresponding to a
			named attribute in this class.
			@param attrName	  the attribute name
			@return the set of attribute special data
		*/
		public AttrEntry getAttrEntry(String attrName) {
			return (AttrEntry) attrs.get(attrName);
		}

		/**
			@return an iterator over the set of attributes corresponding to this
				class.
		*/
		public Iterator getAttrIterator() {
			return attrs.values().iterator();
		}
	}

	/**
	 * Class lookups ignore case.
	 */
	private TreeMap classes = new TreeMap(StringUtil.getCaseIgnoreComparator());

	private EngineTrace tracer;

	public Filter(Node doc, EngineTrace tracer) throws VRDException {
		this.tracer = tracer;
		Element filterElmt = null;
		// DOCUMENT_NODE falls through to ELEMENT_NODE on purpose, so both node kinds share the
		// same validation and parsing.
		switch (doc.getNodeType()) {
		case Node.DOCUMENT_NODE:
			filterElmt = ((Document) doc).getDocumentElement();
		case Node.ELEMENT_NODE:
			// The node type is rechecked because a document that falls through has already set
			// filterElmt.
			if (filterElmt == null && doc.getNodeType() == Node.ELEMENT_NODE) {
				filterElmt = (Element) doc;
			}

			// The root must be an un-namespaced "filter" element; a document without a root
			// element fails here.
			if (filterElmt == null || !filterElmt.getLocalName().equals("filter")
					|| filterElmt.getNamespaceURI() != null) {
				throw new VRDException(9123, RuleUtil.getNodeLocation(doc), "filter");
			}

			for (Node cnode = filterElmt.getFirstChild(); cnode != null;
							cnode = cnode.getNextSibling())
			{
				if (cnode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				new ClassEntry((Element) cnode, classes);
			}
			break;

		default:
			throw new VRDException(9123, RuleUtil.getNodeLocation(doc), "filter");
		}
	}

	/**
		Gets the set of class filter information corresponding to a
		named class.
		@param className  the class name
		@return the set of class filter data
	*/
	public ClassEntry getClassEntry(String className) {
		return (ClassEntry) classes.get(className);
	}

	/**
		Gets the set of attribute filter information corresponding to
		a named class and attribute.
		@param className  the class name
		@param attrName	  the attribute name
		@return the set of attribute filter data
	*/
	public AttrEntry getAttrEntry(String className, String attrName) {
		ClassEntry classData = getClassEntry(className);
		return classData == null ? null : classData.getAttrEntry(attrName);
	}

	/**
		Checks an attribute to see if it is allowed to pass through the filter
		in the given direction.
		@param className the class name
		@param attrName	 the attribute name
		@param side		 SUB | PUB
		@return SYNC_SYNC | SYNC_RESET | SYNC_NOTIFY | SYNC_IGNORE
	*/
	public int checkAttrFilter(String className, String attrName, int side) {
		ClassEntry classData = getClassEntry(className);
		// An ignored class hides all of its attributes, whatever their own modes are.
		if (classData == null || classData.getSyncMode(side) == SYNC_IGNORE) {
			return SYNC_IGNORE;
		}
		AttrEntry attrData = classData.getAttrEntry(attrName);
		return attrData == null ? SYNC_IGNORE : attrData.getSyncMode(side);
	}

	/**
		Checks to see if the given class is allowed to pass through the filter
		in the given direction. If a class is allowed to pass, it may still
		need to be filtered again for attribute filtering on the individual
		attributes that appear in operations on that class.
		@param className the class name
		@param side		 SUB | PUB
		@return SYNC_SYNC | SYNC_IGNORE
	*/
	public int checkClassFilter(String className, int side) {
		ClassEntry classData = (ClassEntry) classes.get(className);
		// Class modes are only ever SYNC_SYNC or SYNC_IGNORE, because of CLASS_SYNC_MODE_TABLE.
		return classData == null ? SYNC_IGNORE : classData.getSyncMode(side);
	}

	/**
		Filters a document in the given direction. If an operation in
		the input document is filtered out, it is removed from the document.<p>

		@param doc	 the document to filter.
		@param side	 SUB | PUB
		@param syncMode only attributes with syncMode less than or
					equal to this mode should be allowed to pass.
		@param merge if should filter for merge
	*/
	public Document filterDocument(Document doc, int side, int syncMode, boolean merge) {
		tracer.pushIndent(1);

		try {
			// The matches are collected into an array before any removal, so removing nodes from
			// the DOM does not disturb the loop.
			Element[] items = XdsUtil.getElementsByTagNameWithAttrNS(
				doc, "*", "*", null, "class-name");

			for (int k = 0; k < items.length; k++) {
				Element item = items[k];
				String className = item.getAttributeNS(null, "class-name");
				String itemOp = item.getNodeName();

				// Outside merge mode, queries and instances are left untouched.
				if (!merge && (itemOp.equals("query") || itemOp.equals("instance"))) {
					continue;
				}

				// Unless merging, leave items outside the input section alone.
				if (!merge && !item.getParentNode().getNodeName().equals("input")) {
					continue;
				}

				ClassEntry classData = getClassEntry(className);
				// The whole operation is dropped unless its class syncs on this side.
				if (classData == null || classData.getSyncMode(side) != SYNC_SYNC) {
					if (!merge && tracer.getLevel() > 0) {
						tracer.trace("rct_fltrdout", messageSource, itemOp, "class-name", className);
					}
					item.getParentNode().removeChild(item);
					continue;
				}

				Element[] attrs = XdsUtil.getElementsByTagNameWithAttrNS(
												item, "*", "*", null, "attr-name");
				int numAttrs = attrs.length;
				// Operations that carry no attributes, such as a delete, pass through once their
				// class is allowed.
				if (numAttrs == 0) {
					continue;
				}

				for (int i = 0; i < attrs.length; i++) {
					Element attr = attrs[i];
					String attrName = attr.getAttributeNS(null, "attr-name");
					AttrEntry attrData = classData.getAttrEntry(attrName);
					// Modes order from sync to ignore, so a limit of SYNC_NOTIFY keeps sync, reset
					// and notify attributes. In merge mode, attributes whose side is not the merge
					// source are also dropped.
					if (attrData == null || attrData.getSyncMode(side) > syncMode
							|| (merge && !attrData.isMergeSource(side))) {
						// Tracing happens only outside merge mode, so merge filtering is silent.
						if (!merge && tracer.getLevel() > 0) {
							tracer.trace("rct_fltrdout", messageSource,
								attr.getNodeName(), "attr-name", attrName);
						}
						attr.getParentNode().removeChild(attr);
						numAttrs--;
					}
				}

				// If we removed the last attribute from a modify
				// op, we should remove the op itself.
				if (numAttrs == 0 && itemOp.equals("modify")) {
					if (!merge && tracer.getLevel() > 0) {
						tracer.trace("rct_fltrdout", messageSource, itemOp, "class-name", className);
					}
					item.getParentNode().removeChild(item);
				}
			}

			return doc;
		}
		finally {
			tracer.popIndent();
		}
	}

	/**
		Filters out the Notify attributes on sides from the document.
		Optionally makes reset items out of them.
		@param doc	 the document to filter.
		@param side	 SUB | PUB
		@param resetItems the list for accumulating reset items.
	*/

	public Document filterNotifyAttrs(Document doc, int side, List resetItems) {
		tracer.pushIndent(1);
		try {
			Element[] items = XdsUtil.getElementsByTagNameWithAttrNS(
				doc, "*", "*", null, "class-name");

			for (int k = 0; k < items.length; k++) {
				Element item = items[k];
				String className = item.getAttributeNS(null, "class-name");
				String itemOp = item.getNodeName();

				// Queries and instances are never stripped here.
				if (itemOp.equals("query") || itemOp.equals("instance")) {
					continue;
				}

				// If it's not in the input section, don't touch it.
				if (!item.getParentNode().getNodeName().equals("input")) {
					continue;
				}

				// Don't touch mods from-merge.
				if (itemOp.equals("modify")
				&& item.getAttributeNS(null, "from-merge").equals("true")) {
					continue;
				}

				ClassEntry classData = getClassEntry(className);
				// When the class has no notify or reset attributes on this side, the only
				// remaining work is to drop a modify with no modify-attr child.
				if (classData == null || !classData.hasNotifyAttrs[side]) {
					if (itemOp.equals("modify")) {
						Element primary = XdsUtil.getFirstChildElementByTagNameNS(
							item, null, "modify-attr");
						if (primary == null) {
							if (tracer.getLevel() > 0) {
								tracer.trace("rct_fltrdout", messageSource, itemOp, "class-name", className);
							}
							item.getParentNode().removeChild(item);
						}
					}
					continue;
				}

				Element[] attrs = XdsUtil.getElementsByTagNameWithAttrNS(
										item, "*", "*", null, "attr-name");
				int numAttrs = attrs.length;

				for (int i = 0; i < attrs.length; i++) {
					Element attr = attrs[i];
					String attrName = attr.getAttributeNS(null, "attr-name");
					AttrEntry attrData = classData.getAttrEntry(attrName);
					if (attrData == null
					|| (attrData.getSyncMode(side) != SYNC_NOTIFY
					&& attrData.getSyncMode(side) != SYNC_RESET)) {
						continue;
					}

					if (tracer.getLevel() > 0) {
						tracer.trace("rct_fltrdout", messageSource, attr.getNodeName(), "attr-name", attrName);
					}

					// Only reset attributes are recorded; notify attributes are simply removed.
					// Passing null for resetItems skips recording.
					if (attrData.getSyncMode(side) == SYNC_RESET && resetItems != null) {
						ResetItem.addResetItem(resetItems, attrName, item, side);
					}

					// The removal happens after the reset item is recorded, so addResetItem still
					// sees the attribute's operation element.
					attr.getParentNode().removeChild(attr);
					numAttrs--;
				}

				// If a modify op has no attributes left, we should
				// remove the op itself.
				if (numAttrs == 0 && itemOp.equals("modify")) {
					if (tracer.getLevel() > 0) {
						tracer.trace("rct_fltrdout", messageSource, itemOp, "class-name", className);
					}
					item.getParentNode().removeChild(item);
				}
			}

			return doc;
		}
		finally {
			tracer.popIndent();
		}
	}

	/**
		Converts the filter to a v1 driver/publisher filter.
		@param root the element that should be used as the root for translation
		@param side SUB|PUB
	*/
	public void toV1FilterXML(Element root, int side) {
		Document doc = root.getOwnerDocument();
		Element driverFilter = doc.createElementNS(null, "driver-filter");
		root.appendChild(driverFilter);

		// Classes appear in case-insensitive name order because the map is a TreeMap.
		for (Iterator i = classes.values().iterator(); i.hasNext(); ) {
			ClassEntry classData = (ClassEntry) i.next();
			if (classData.getSyncMode(side) == SYNC_IGNORE) {
				continue;
			}

			Element allowClass = doc.createElementNS(null, "allow-class");
			driverFilter.appendChild(allowClass);
			allowClass.setAttributeNS(null, "class-name", classData.className);

			for (Iterator ai = classData.attrs.values().iterator(); ai.hasNext(); ) {
				AttrEntry attrData = (AttrEntry) ai.next();
				if (attrData.getSyncMode(side) == SYNC_IGNORE) {
					continue;
				}

				// Notify and reset attributes are left out of the subscriber filter.
				if (side == SUB && (attrData.getSyncMode(side) == SYNC_NOTIFY
				||	attrData.getSyncMode(side) == SYNC_RESET)) {
					continue;
				}

				Element allowAttr = doc.createElementNS(null, "allow-attr");
				allowClass.appendChild(allowAttr);
				allowAttr.setAttributeNS(null, "attr-name", attrData.attrName);
			}
		}
	}

	/**
		Gets a list of the attributes in a given class.
		@param className  the class name
		@return array of attribute names
	*/
	public String[] getClassAttrs(
		String className, int side, int syncMode, boolean mergeSources) {
		ClassEntry classData = getClassEntry(className);
		ArrayList attrs = new ArrayList();

		if (classData != null && classData.getSyncMode(side) != SYNC_IGNORE) {
			for (Iterator i = classData.attrs.values().iterator(); i.hasNext(); ) {
				AttrEntry attrData = (AttrEntry) i.next();
				// Same ordering rule as filterDocument: the mode must not exceed syncMode, and
				// when mergeSources is set the side must also be a merge source.
				if (attrData.getSyncMode(side) <= syncMode
						&& (!mergeSources || (attrData.isMergeSource(side)))) {
					attrs.add(attrData.getName());
				}
			}
		}

		// An empty result is returned as a single empty string rather than an empty array.
		if (attrs.size() == 0) {
			return new String[]{""};
		}

		return (String[]) attrs.toArray(new String[attrs.size()]);
	}

	/**
		Filters a document using driver rights. Items for which appropriate
		rights are not present are removed from the document. Delete
		operations are left in place.<p>

		@param context the context to search for entries.
		@param driverDN the dn of the object that has our rights.
		@param doc	 the document to filter.
	*/

	public void filterByDriverRights(
			JCContext context,
			String driverDN,
			Node doc)
	throws VRDException
	{
		JCContext pvContext = null;

		try {
			// The working context is a duplicate because goTo moves it; the finally block frees it
			// even on error.
			pvContext = context.duplicate();

			Node item = doc.getFirstChild();
			while (item != null) {
				// The next sibling is taken before any removal, since removeChild would clear it.
				Node nextItem = item.getNextSibling();

				if (item.getNodeType() == Node.ELEMENT_NODE) {

					Element elemItem = (Element) item;
					String itemName = elemItem.getNodeName();

					// Deletes are never checked against rights, and items without a source entry
					// are left in place.
					if (!itemName.equals("delete")) {
						Entry srcEntry = XdsUtil.getSrcEntry(elemItem);
						if (srcEntry != null) {
							try {
								srcEntry.goTo(pvContext);

								long rights = pvContext.getEffectivePrivileges(driverDN, "[Entry Rights]");

								// When bit 0x10 is set, the item is kept with all its attributes
								// and nothing else is checked.
								if ((rights & 0x10L) != 0) {
									// all is well
								}
								else if ((rights & 1L)==0) {
									// no b right
									if (tracer.getLevel() > 0) {
										tracer.trace("rct_nodrt", messageSource, srcEntry.getDN());
									}
									doc.removeChild(elemItem);
								}
								else {
									//
									// At least B is present so need to process
									// the attrs
									boolean removeOp = true;

									Element[] attrs = XdsUtil.getElementsByTagNameWithAttrNS(
											elemItem, "*", "*", null, "attr-name");

									for (int i = 0; i < attrs.length; i++) {

										String attrName = attrs[i].getAttributeNS(null, "attr-name");

										// Names with this prefix are covered by the entry-level
										// check above.
										if (StringUtil.startsWithIgnoreCase(attrName, "[Entry].")) {
											// All ops on entry are already checked by entry rights test
											continue;
										}

										rights = pvContext.getEffectivePrivileges(driverDN,
																			attrName);
										// Bit 2 decides whether each attribute stays; one kept
										// attribute is enough to keep the operation.
										if ((rights & 2L) != 0) {
											// we'll preserve this attr and entry
											removeOp = false;
										}
										else {
											if (tracer.getLevel() > 0) {
												tracer.trace("rct_nodrt", messageSource,
													new StringBuffer().append(srcEntry.getDN()).
														append('#').append(attrName).toString());
											}

											attrs[i].getParentNode().removeChild(attrs[i]);
										}
									}

									// An add or other non-modify operation stays even if all its
									// attributes were removed.
									if (removeOp && elemItem.getNodeName().equals("modify")) {
										doc.removeChild(elemItem);
									}
								}
							}
							catch (JCException e) {
								// retryable errors propagate, otherwise
								// the item is filtered out
								VRDException v = new VRDException(e);
								// Non-retryable directory errors drop just this item; retryable
								// ones abort the whole pass.
								if (v.isRetry()) {
									throw v;
								}
								doc.removeChild(elemItem);
							}
						}
					}
				}

				item = nextItem;
			}
		}
		catch (JCException e) {
			throw new VRDException(e);
		}
		finally {
			if (pvContext != null) {
				pvContext.free();
			}
		}
	}

}
