package com.novell.nds.dirxml.engine.rules.util;

import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Upgrades create, placement and matching rules of the older rule format into an equivalent
 * DirXML Script policy.
 * <p>
 * In the older format every rule selects add operations by class (match-class, or the class-name
 * attribute of a create-rule; any one of them), by the source DN (match-path: in the subtree of
 * any one prefix) and by attribute values (match-attr with value children: the operation has
 * each of them). A rule without a class or a path selects every class or path. The rules of a
 * document are tried in order:
 * <ul>
 * <li><code>create-rules/create-rule</code>: required-attr attr-name [write-back] with
 * default values (value children) or none (the add is vetoed when the attribute is missing),
 * and template template-dn. The first rule that selects the add is used.</li>
 * <li><code>placement-rules/placement-rule</code>: placement holds the new DN as text mixed
 * with copy-name (the source object's name), copy-attr attr-name (a value of the add),
 * copy-path (the whole source DN) and copy-path-suffix (the part of the source DN below the
 * matched match-path). The first rule that selects the add is used.</li>
 * <li><code>matching-rules/matching-rule</code>: the match-attr elements without values,
 * directly or in a match element, name the attributes whose values must be equal in the
 * destination. Rules are tried until one finds a match.</li>
 * </ul>
 * Each rule becomes one policy rule per pair of class and path, since a script condition set
 * cannot nest "or" in "and". Values are typed by the attribute's syntax.
 */
public class RuleUpgrader
{
    /**
     * XDS value type by directory syntax id (0 to 27).
     */
    private static final String[] SYNTAX_VALUE_TYPE = {
        "string",       // 0 unknown
        "dn",           // 1 distinguished name
        "string",       // 2 case exact string
        "string",       // 3 case ignore string
        "string",       // 4 printable string
        "string",       // 5 numeric string
        "structured",   // 6 case ignore list
        "state",        // 7 boolean
        "int",          // 8 integer
        "octet",        // 9 octet string
        "teleNumber",   // 10 telephone number
        "structured",   // 11 facsimile telephone number
        "structured",   // 12 net address
        "structured",   // 13 octet list
        "structured",   // 14 e-mail address
        "structured",   // 15 path
        "structured",   // 16 replica pointer
        "structured",   // 17 object ACL
        "structured",   // 18 postal address
        "structured",   // 19 timestamp
        "string",       // 20 class name
        "octet",        // 21 stream
        "counter",      // 22 counter
        "structured",   // 23 back link
        "time",         // 24 time
        "structured",   // 25 typed name
        "structured",   // 26 hold
        "int"           // 27 interval
    };

    private SyntaxProvider syntaxProvider;

    /** The policy being built. */
    private Document policyDoc;

    /**
     * @param syntaxProvider gives the syntax of the attributes the rules name
     */
    public RuleUpgrader(SyntaxProvider syntaxProvider)
    {
        this.syntaxProvider = syntaxProvider;
    }

    /**
     * Upgrades a document of create, placement or matching rules.
     *
     * @param rules the document in the older format
     * @return a new document whose root is the equivalent policy
     * @throws UpgradeException the document is not in the older format
     */
    public Document upgradeRules(Document rules)
        throws UpgradeException
    {
        Element root = rules.getDocumentElement();
        // A missing or namespaced root leaves kind empty, so it is rejected below like any other
        // unknown root.
        String kind = (root == null || root.getNamespaceURI() != null) ? "" : root.getLocalName();
        String ruleName;
        if (kind.equals("create-rules")) {
            ruleName = "create-rule";
        } else if (kind.equals("placement-rules")) {
            ruleName = "placement-rule";
        } else if (kind.equals("matching-rules")) {
            ruleName = "matching-rule";
        } else {
            throw new UpgradeException("<" + (root == null ? "" : root.getNodeName())
                + "> is not create-rules, placement-rules or matching-rules");
        }

        // Every helper creates its nodes from this field, and each call replaces it. One instance
        // therefore cannot run two upgrades at the same time.
        policyDoc = DocumentFactory.newDocument();
        // The base URI is carried over only when both documents are NodeImpl; otherwise this
        // method sets none.
        if (policyDoc instanceof NodeImpl && rules instanceof NodeImpl) {
            ((NodeImpl) policyDoc).setBaseURI(((NodeImpl) rules).getBaseURI());
        }
        Element policy = policyDoc.createElementNS(null, "policy");
        policyDoc.appendChild(policy);

        // Text and comments between the rules are skipped, and a namespaced child element throws.
        Element[] oldRules = getChildElements(root);
        for (int i = 0; i < oldRules.length; i++) {
            // All rules must be of the kind the root names; a mix of kinds is rejected.
            if (!oldRules[i].getNodeName().equals(ruleName)) {
                throw unexpected(oldRules[i], root);
            }
            upgradeRule(policy, oldRules[i]);
        }
        return policyDoc;
    }

    /**
     * Appends the policy rules of one older rule.
     */
    private void upgradeRule(Element policy, Element oldRule)
        throws UpgradeException
    {
        String ruleName = oldRule.getNodeName();
        boolean isCreate = ruleName.equals("create-rule");
        boolean isPlacement = ruleName.equals("placement-rule");

        ArrayList classes = new ArrayList();
        ArrayList paths = new ArrayList();
        ArrayList criteria = new ArrayList();   // match-attr with values
        ArrayList matchAttrs = new ArrayList(); // match-attr without values
        ArrayList requiredAttrs = new ArrayList();
        String templateDN = null;
        Element placement = null;

        // An empty or absent class-name adds no class. It counts as one more alternative beside
        // any match-class children.
        if (isCreate && oldRule.getAttributeNS(null, "class-name").length() != 0) {
            classes.add(oldRule.getAttributeNS(null, "class-name"));
        }

        Element[] children = getChildElements(oldRule);
        for (int i = 0; i < children.length; i++) {
            Element child = children[i];
            String name = child.getNodeName();
            if (name.equals("match-class")) {
                classes.add(getRequiredAttr(child, "class-name"));
            } else if (name.equals("match-path")) {
                paths.add(getRequiredAttr(child, "prefix"));
            } else if (name.equals("match-attr")) {
                // Called only to reject a match-attr with an empty or missing attr-name.
                getRequiredAttr(child, "attr-name");
                // Any element child counts as a value here; children other than value are rejected
                // later, in appendCriteria.
                if (getChildElements(child).length != 0) {
                    criteria.add(child);
                } else if (ruleName.equals("matching-rule")) {
                    matchAttrs.add(child);
                } else {
                    throw new UpgradeException("<" + name + "> in <" + ruleName + "> has no value");
                }
            } else if (name.equals("match") && ruleName.equals("matching-rule")) {
                Element[] matchChildren = getChildElements(child);
                for (int j = 0; j < matchChildren.length; j++) {
                    if (!matchChildren[j].getNodeName().equals("match-attr")) {
                        throw unexpected(matchChildren[j], child);
                    }
                    getRequiredAttr(matchChildren[j], "attr-name");
                    matchAttrs.add(matchChildren[j]);
                }
            } else if (name.equals("required-attr") && isCreate) {
                getRequiredAttr(child, "attr-name");
                requiredAttrs.add(child);
            } else if (name.equals("template") && isCreate) {
                // A later template replaces an earlier one.
                templateDN = getRequiredAttr(child, "template-dn");
            } else if (name.equals("placement") && isPlacement && placement == null) {
                placement = child;
            } else {
                throw unexpected(child, oldRule);
            }
        }
        if (isPlacement && placement == null) {
            throw new UpgradeException("<" + ruleName + "> has no <placement>");
        }
        if (ruleName.equals("matching-rule") && matchAttrs.size() == 0) {
            throw new UpgradeException("<" + ruleName + "> has no <match-attr> to match on");
        }

        // any class, any path: one rule for each pair
        if (classes.size() == 0) {
            // A null entry stands for any class or path. It still yields one pass of the loops,
            // but adds no condition. For example, 2 classes and 3 paths give 6 rules; none of
            // either gives 1.
            classes.add(null);
        }
        if (paths.size() == 0) {
            paths.add(null);
        }
        String description = oldRule.getAttributeNS(null, "description");
        for (int c = 0; c < classes.size(); c++) {
            for (int p = 0; p < paths.size(); p++) {
                Element rule = appendElement(policy, "rule");
                if (description.length() != 0) {
                    appendElement(rule, "description", description);
                }

                Element and = appendElement(appendElement(rule, "conditions"), "and");
                // Every rule is limited to add operations, whatever its kind.
                appendCondition(and, "if-operation", null, "equal", null).appendChild(
                    policyDoc.createTextNode("add"));
                if (classes.get(c) != null) {
                    appendCondition(and, "if-class-name", null, "equal", null).appendChild(
                        policyDoc.createTextNode((String) classes.get(c)));
                }
                if (paths.get(p) != null) {
                    appendCondition(and, "if-src-dn", null, "in-subtree", null).appendChild(
                        policyDoc.createTextNode((String) paths.get(p)));
                }
                // Each value of each criterion adds its own condition to the and, so the add must
                // have all of them.
                for (int m = 0; m < criteria.size(); m++) {
                    appendCriteria(and, (Element) criteria.get(m));
                }

                Element actions = appendElement(rule, "actions");
                if (isCreate) {
                    appendCreateActions(actions, requiredAttrs, templateDN);
                } else if (isPlacement) {
                    Element setDN = appendElement(actions, "do-set-op-dest-dn");
                    appendPlacementTokens(appendElement(setDN, "arg-dn"), placement);
                    // The break stops later placement rules, so only the first rule that selects
                    // the add places it.
                    appendElement(actions, "do-break");
                } else {
                    // Matching rules end without a do-break, so the following rules are still
                    // reached.
                    Element find = appendElement(actions, "do-find-matching-object");
                    find.setAttributeNS(null, "scope", "subtree");
                    for (int m = 0; m < matchAttrs.size(); m++) {
                        Element arg = appendElement(find, "arg-match-attr");
                        arg.setAttributeNS(null, "name",
                            ((Element) matchAttrs.get(m)).getAttributeNS(null, "attr-name"));
                    }
                }
            }
        }
    }

    /**
     * Required attributes (defaults, or a veto when missing), then the template; the first create
     * rule that applies is the only one.
     */
    private void appendCreateActions(Element actions, ArrayList requiredAttrs, String templateDN)
        throws UpgradeException
    {
        for (int i = 0; i < requiredAttrs.size(); i++) {
            Element required = (Element) requiredAttrs.get(i);
            String attrName = required.getAttributeNS(null, "attr-name");
            Element[] values = getChildElements(required);
            // With no values, the attribute is vetoed when missing; write-back is not read for
            // this case.
            if (values.length == 0) {
                Element veto = appendElement(actions, "do-veto-if-op-attr-not-available");
                veto.setAttributeNS(null, "name", attrName);
                continue;
            }
            Element setDefault = appendElement(actions, "do-set-default-attr-value");
            setDefault.setAttributeNS(null, "name", attrName);
            String writeBack = required.getAttributeNS(null, "write-back");
            // An empty write-back leaves the attribute off, so the action keeps its default
            // behaviour.
            if (writeBack.length() != 0) {
                setDefault.setAttributeNS(null, "write-back", writeBack);
            }
            for (int v = 0; v < values.length; v++) {
                if (!values[v].getNodeName().equals("value")) {
                    throw unexpected(values[v], required);
                }
                appendArgValue(setDefault, attrName, values[v]);
            }
        }
        if (templateDN != null) {
            Element setTemplate = appendElement(actions, "do-set-op-template-dn");
            appendElement(appendElement(setTemplate, "arg-dn"), "token-text", templateDN);
        }
        // The break makes the first create rule that applies the only one.
        appendElement(actions, "do-break");
    }

    /**
     * The tokens of the new DN, from the text and copy-* elements of a placement.
     */
    private void appendPlacementTokens(Element argDN, Element placement)
        throws UpgradeException
    {
        for (Node n = placement.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text and CDATA are treated alike. Comments and processing instructions fall through
            // to the check below and are skipped.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                // blank text only lays out the placement
                if (n.getNodeValue().trim().length() != 0) {
                    // Only a leading or trailing run of white space that holds a line break is
                    // removed. Inner spaces stay, and so do edge spaces on a line without a break.
                    // For example, "\n    .ou=users\n  " becomes ".ou=users".
                    appendElement(argDN, "token-text",
                        n.getNodeValue().replaceAll("^\\s*[\\r\\n]\\s*|\\s*[\\r\\n]\\s*$", ""));
                }
                continue;
            }
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element copy = (Element) n;
            String name = copy.getNodeName();
            if (name.equals("copy-name")) {
                appendElement(argDN, "token-src-name");
            } else if (name.equals("copy-attr")) {
                Element token = appendElement(argDN, "token-op-attr");
                token.setAttributeNS(null, "name", getRequiredAttr(copy, "attr-name"));
            } else if (name.equals("copy-path")) {
                Element token = appendElement(argDN, "token-src-dn");
                // The source DN is converted to the destination form.
                token.setAttributeNS(null, "convert", "true");
            } else if (name.equals("copy-path-suffix")) {
                Element token = appendElement(argDN, "token-unmatched-src-dn");
                token.setAttributeNS(null, "convert", "true");
            } else {
                throw unexpected(copy, placement);
            }
        }
    }

    /**
     * One if-op-attr equal condition for each value of a match-attr, compared as the attribute's
     * syntax requires.
     */
    private void appendCriteria(Element and, Element matchAttr)
        throws UpgradeException
    {
        String attrName = matchAttr.getAttributeNS(null, "attr-name");
        Element[] values = getChildElements(matchAttr);
        for (int i = 0; i < values.length; i++) {
            if (!values[i].getNodeName().equals("value")) {
                throw unexpected(values[i], matchAttr);
            }
            String type = getValueType(attrName, values[i]);
            // The syntax is needed only to tell case-exact strings (syntax 2) from the others.
            // Those others get no mode, so they compare in the default way.
            int syntax = syntaxProvider.getSyntax(attrName);
            String mode = null;
            if (type.equals("structured")) {
                mode = "structured";
            } else if (type.equals("dn")) {
                mode = "src-dn";
            } else if (type.equals("int") || type.equals("counter") || type.equals("time")) {
                mode = "numeric";
            } else if (type.equals("octet")) {
                mode = "octet";
            } else if (syntax == 2) {
                mode = "case";
            }
            Element cond = appendCondition(and, "if-op-attr", attrName, "equal", mode);
            if (type.equals("structured")) {
                Element[] comps = getComponents(values[i]);
                for (int k = 0; k < comps.length; k++) {
                    Element comp = appendElement(cond, "component", XdsUtil.getChildText(comps[k]));
                    comp.setAttributeNS(null, "name", comps[k].getAttributeNS(null, "name"));
                }
            } else {
                cond.appendChild(policyDoc.createTextNode(XdsUtil.getChildText(values[i])));
            }
        }
    }

    /**
     * An arg-value for a value of an attribute, typed by the attribute's syntax.
     */
    private void appendArgValue(Element action, String attrName, Element value)
        throws UpgradeException
    {
        String type = getValueType(attrName, value);
        Element arg = appendElement(action, "arg-value");
        // The type attribute is always set, either from the value or from the syntax table.
        arg.setAttributeNS(null, "type", type);
        if (type.equals("structured")) {
            Element[] comps = getComponents(value);
            for (int k = 0; k < comps.length; k++) {
                Element argComp = appendElement(arg, "arg-component");
                argComp.setAttributeNS(null, "name", comps[k].getAttributeNS(null, "name"));
                appendElement(argComp, "token-text", XdsUtil.getChildText(comps[k]));
            }
        } else {
            appendElement(arg, "token-text", XdsUtil.getChildText(value));
        }
    }

    /**
     * The type a value element gives, else the one of the attribute's syntax.
     */
    private String getValueType(String attrName, Element value)
    {
        String type = value.getAttributeNS(null, "type");
        if (type.length() != 0) {
            return type;
        }
        int syntax = syntaxProvider.getSyntax(attrName);
        // Unknown attributes (-1) and ids past the table fall back to "string".
        if (syntax < 0 || syntax >= SYNTAX_VALUE_TYPE.length) {
            return "string";
        }
        return SYNTAX_VALUE_TYPE[syntax];
    }

    /**
     * A structured value needs at least one component, each with a non-empty name; otherwise this
     * throws.
     */
    private Element[] getComponents(Element value)
        throws UpgradeException
    {
        Element[] comps = getChildElements(value);
        for (int k = 0; k < comps.length; k++) {
            if (!comps[k].getNodeName().equals("component")) {
                throw unexpected(comps[k], value);
            }
            getRequiredAttr(comps[k], "name");
        }
        if (comps.length == 0) {
            throw new UpgradeException("structured <" + value.getNodeName() + "> has no <component>");
        }
        return comps;
    }

    /**
     * The name and mode attributes are left off when null.
     */
    private Element appendCondition(Element parent, String name, String attrName, String op,
                                    String mode)
    {
        Element cond = appendElement(parent, name);
        if (attrName != null) {
            cond.setAttributeNS(null, "name", attrName);
        }
        cond.setAttributeNS(null, "op", op);
        if (mode != null) {
            cond.setAttributeNS(null, "mode", mode);
        }
        return cond;
    }

    /**
     * Elements belong to policyDoc, so they are only usable within the current upgradeRules call.
     */
    private Element appendElement(Element parent, String name)
    {
        Element elem = policyDoc.createElementNS(null, name);
        parent.appendChild(elem);
        return elem;
    }

    private Element appendElement(Element parent, String name, String text)
    {
        Element elem = appendElement(parent, name);
        elem.appendChild(policyDoc.createTextNode(text));
        return elem;
    }

    /**
     * The element children of an element; any namespaced element is rejected.
     */
    private static Element[] getChildElements(Element parent)
        throws UpgradeException
    {
        ArrayList list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Namespaced elements throw even where their parent would otherwise ignore nothing but
            // text.
            if (n.getNamespaceURI() != null) {
                throw unexpected((Element) n, parent);
            }
            list.add(n);
        }
        return (Element[]) list.toArray(new Element[list.size()]);
    }

    private static String getRequiredAttr(Element elem, String attrName)
        throws UpgradeException
    {
        // getAttributeNS returns an empty string for a missing attribute, so missing and empty are
        // both rejected.
        String value = elem.getAttributeNS(null, attrName);
        if (value.length() == 0) {
            throw new UpgradeException("<" + elem.getNodeName() + "> has no " + attrName);
        }
        return value;
    }

    private static UpgradeException unexpected(Element elem, Element parent)
    {
        return new UpgradeException("<" + elem.getNodeName() + "> is not allowed in <"
            + parent.getNodeName() + ">");
    }
}
