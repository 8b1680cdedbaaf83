/*
 * Implements the association test for rule conditions. The constructor accepts only the
 * associated, available and equal ops, with equal limited to case mode, and it rejects any name
 * attribute. getPrimaryValues produces the value the test works on. For the associated op, when
 * fromNDS is set and a context exists, it reads the association elements stored on the item's
 * source entry and returns the first non-empty text. On other paths it starts from the item's
 * association value, and for the associated op it resolves that value through the context or a
 * DirXML-Associations instance.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.Association;
import com.novell.nds.dirxml.engine.Entry;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

	class IfAssociation extends Condition {

		IfAssociation(
			Element elem,
			RuleStaticContext staticContext)
		throws VRDException
		{
			super(elem, staticContext);

			// Any other op value is rejected, and the error reports the op attribute's text.
			switch (op) {
				case OP_ASSOCIATED:
					break;
				case OP_AVAILABLE:
					break;
				case OP_EQUAL:
					// This op only accepts mode 0.
					if (mode != MODE_CASE) {
						throw new VRDException(9128, RuleUtil.getNodeLocation(elem),
								elem.getAttributeNS(null, "mode"), "mode", elem.getNodeName());
					}
					break;
				default:
					throw new VRDException(9128, RuleUtil.getNodeLocation(elem),
							elem.getAttributeNS(null, "op"), "op", elem.getNodeName());
			}

			// A non-empty name attribute is an error. After this check, name is set to null.
			if (name.length() != 0) {
				throw new VRDException(9128, RuleUtil.getNodeLocation(elem),
						elem.getAttributeNS(null, "name"), "name", elem.getNodeName());
			}

			// The condition takes no name.
			name = null;
		}

		Object[] getPrimaryValues(
			Element elem,
			RuleDynamicContext dynamicContext)
		throws VRDException
		{
			if (staticContext.fromNDS
			&& op == OP_ASSOCIATED && dynamicContext.context != null) {

				Entry dest = XdsUtil.getSrcEntry(elem);
				if (dest != null) {

					Document doc = elem.getOwnerDocument();
					// The dummy element is an unattached scratch parent that
					// getAssociationElements fills.
					Element dummy = doc.createElementNS(null, "dummy");

					try {
						if (Association.getAssociationElements(
								dynamicContext.context, staticContext.driverDN, dest, dummy)) {

							// Only the first child with non-empty text is returned.
							Node n = dummy.getFirstChild();
							while (n != null) {
								String name = XdsUtil.getChildText(n);
								if (name.length() != 0) {
									return new Object[]{name};
								}
								n = n.getNextSibling();
							}
							// If the elements were found but all are empty, the result is null
							// without trying the item's association value.
							return null;
						}
					}
					catch (VRDException e) {
						// fall back to the association value of the item
						String name = XdsUtil.getAssociationValue(elem);
						if (name.length() != 0) {
							return new Object[]{name};
						}
					}
				}
			}
			else {
				tryName:
				{
					String name = XdsUtil.getAssociationValue(elem);
					// An empty association value jumps to the final null return.
					if (name.length() == 0) {
						break tryName;
					}

					// For any other op the association value itself is used.
					if (op != OP_ASSOCIATED) {
						return new Object[]{name};
					}

					// Resolve the association through the directory if a
					// context is present, otherwise through the instance.
					if (dynamicContext.context != null) {
						// Here the result is whatever lookupEntry returns, not the association
						// string.
						return Association.lookupEntry(
								dynamicContext.context, staticContext.driverDN, name);
					}
					else {
						Element inst;
						// The instance is read from the destination when fromNDS is set, and from
						// the source otherwise.
						if (staticContext.fromNDS) {
							inst = RuleUtil.getDestInstance(elem,
											"DirXML-Associations", staticContext,
											dynamicContext);
						}
						else {
							inst = RuleUtil.getSrcInstance(elem,
											"DirXML-Associations", staticContext,
											dynamicContext);
						}

						if (inst != null) {
							String ai = XdsUtil.getAssociationValue(inst);
							if (ai.length() != 0) {
								return new Object[]{ai};
							}
						}
					}
				}
			}

			return null;
		}
	}
