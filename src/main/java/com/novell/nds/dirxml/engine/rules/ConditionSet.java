/*
 * Builds a tree of conditions from a rule's conditions element and evaluates it against an event.
 * The package-visible constructor reads the top level, where each child must be an and or an or
 * element. It wraps each of those in a nested set built by the private constructor, which turns
 * leaf elements into concrete Condition objects chosen by local name. evaluateCondition then walks
 * that tree, short-circuiting at each level according to its operator.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ConditionSet extends Condition
                   implements RuleConstants
{
// operator 0 requires all conditions to be true, operator 1 requires any one
// of them; the children of an "and" element are evaluated with 0, the
// children of an "or" element with 1.
	private int operator = 0;
	/**
	 * Child conditions in document order, fixed at construction; empty when every child element
	 * was disabled, and evaluation visits them in this order.
	 */
	private Condition[] conditions;

	/**
	 * Builds one group whose children must all be known leaf names; any other enabled,
	 * non-namespaced element fails construction with error 9124, which names the child and this
	 * parent. Leaf constructors get the same static context and may throw on their own.
	 */
	private ConditionSet(Element parent, int operator, RuleStaticContext context)
		throws VRDException
	{
		super(context);
		this.operator = operator;

		ArrayList conditionList = new ArrayList();

		for (Node node = parent.getFirstChild();
				node != null;
				node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element element = (Element)node;

// a disabled condition is discarded
			if (RuleUtil.getAttrBoolean(element, "disabled", false))
				continue;

// elements in any namespace are rejected
			String namespace = node.getNamespaceURI();
			if (namespace != null)
				throw new VRDException(9124,
						RuleUtil.getNodeLocation(node),
						node.getNodeName(), parent.getNodeName());

			// With no namespace, the local name alone selects the leaf type, matched exactly and
			// case-sensitively.
			String nodeName = node.getLocalName();
			Condition condition;
			if (nodeName.equals("if-association"))
				condition = new IfAssociation(element, context);
			else if (nodeName.equals("if-attr"))
				condition = new IfAttr(element, context);
			else if (nodeName.equals("if-class-name"))
				condition = new IfClassName(element, context);
			else if (nodeName.equals("if-dest-attr"))
				condition = new IfDestAttr(element, context);
			else if (nodeName.equals("if-dest-dn"))
				condition = new IfDestDn(element, context);
			else if (nodeName.equals("if-entitlement"))
				condition = new IfEntitlement(element, context);
			else if (nodeName.equals("if-global-variable"))
				condition = new IfGlobalVariable(element, context);
			else if (nodeName.equals("if-local-variable"))
				condition = new IfLocalVariable(element, context);
			else if (nodeName.equals("if-named-password"))
				condition = new IfNamedPassword(element, context);
			else if (nodeName.equals("if-op-attr"))
				condition = new IfOpAttr(element, context);
			else if (nodeName.equals("if-op-property"))
				condition = new IfOpProperty(element, context);
			else if (nodeName.equals("if-operation"))
				condition = new IfOperation(element, context);
			else if (nodeName.equals("if-password"))
				condition = new IfPassword(element, context);
			else if (nodeName.equals("if-src-attr"))
				condition = new IfSrcAttr(element, context);
			else if (nodeName.equals("if-src-dn"))
				condition = new IfSrcDn(element, context);
			else if (nodeName.equals("if-xpath"))
				condition = new IfXpath(element, context);
			else	// parent's name is for error message purpose
				throw new VRDException(9124,
						RuleUtil.getNodeLocation(node),
						node.getNodeName(), parent.getNodeName());

			conditionList.add(condition);
		}

		conditions = (Condition[])conditionList.toArray(
			new Condition[conditionList.size()]);
	}

	/**
	 * Reads the top-level conditions element; nesting is one level deep, since groups are built by
	 * the private constructor, which accepts only leaf names. Example: two and children set
	 * operator 1, so the rule passes when either group has all its leaves true; an and followed by
	 * an or fails with 9125.
	 */
	ConditionSet(Element parent, RuleStaticContext context)
		throws VRDException
	{
		super(context);
		ArrayList conditionList = new ArrayList();

		for (Node node = parent.getFirstChild();
				node != null;
				node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element element = (Element)node;

// a disabled condition is discarded
			if (RuleUtil.getAttrBoolean(element, "disabled", false))
				continue;

// elements in any namespace are rejected
			String namespace = node.getNamespaceURI();
			if (namespace != null)
				throw new VRDException(9124,
						RuleUtil.getNodeLocation(node),
						node.getNodeName(), "conditions");

			String nodeName = node.getLocalName();
			if (nodeName.equals("and")) {
// "and" groups are combined with "or" at the top level; the first group
// decides the top level operator and later groups must not mix kinds
				if (conditionList.size() == 0)
					this.operator = 1;
				else if (this.operator != 1)
					throw new VRDException(9125,
							RuleUtil.getNodeLocation(node),
							"and", "or");
				conditionList.add(new ConditionSet(
							(Element)node, 0, context));
			} else if (nodeName.equals("or")) {
// "or" groups are combined with "and" at the top level
				if (conditionList.size() == 0)
					this.operator = 0;
				else if (this.operator != 0)
					throw new VRDException(9125,
							RuleUtil.getNodeLocation(node),
							"and", "or");
				conditionList.add(new ConditionSet(
							(Element)node, 1, context));
			} else
				throw new VRDException(9124,
						RuleUtil.getNodeLocation(node),
						node.getNodeName(), "conditions");

		}

		conditions = (Condition[])conditionList.toArray(
			new Condition[conditionList.size()]);
	}

	/**
	 * Returns true for an empty set, so an empty group, or a conditions element whose children are
	 * all disabled, passes. With operator 1 it returns at the first true child and with 0 at the
	 * first false one, so later children are not evaluated and cannot throw.
	 */
	boolean evaluateCondition(Element event, RuleDynamicContext context)
		throws VRDException
	{
		int length = conditions.length;

		if (length == 0)
			return true;

		if (operator == 1) {
			for (int i = 0; i < length; i++)
				if (conditions[i].evaluateCondition(event, context))
					return true;
			return false;
		} else if (operator == 0) {
			for (int i = 0; i < length; i++)
				if (!conditions[i].evaluateCondition(event, context))
					return false;
			return true;
		}

		return false;
	}
}
