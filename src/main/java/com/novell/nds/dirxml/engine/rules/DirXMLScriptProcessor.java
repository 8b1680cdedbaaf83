package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.ConfigAbstraction;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.ThreadGroupVars;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.NodeImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Process DirXML-Script based rules.
 */
public class DirXMLScriptProcessor implements RuleProcessor, RuleConstants
{
    /**
     * Single instance of DNConverterImpl used by DirXMLScript.
     */
    private static DNConverterImpl dnConverter = new DNConverterImpl();

    /** Static context for the rules. */
    protected RuleStaticContext staticContext;

    /** Array of rules. */
    protected Rule[] rules;

    /** Optional pointer to next rule object. */
    protected RuleProcessor nextRule = null;

    /** Description of the policy. */
    protected String policyDescription = null;

    /**
     * Creates a RuleProcessor object.
     *
     * @param element
     *            a policy element.
     * @param staticContext
     *            static rule context.
     * @throws VRDException -
     *             policy is invalid.
     */
    public DirXMLScriptProcessor(Element element, RuleStaticContext staticContext)
        throws VRDException
    {
        this.staticContext = staticContext;

        // Temporary work variables
        ArrayList rulesList = new ArrayList();

        // List of loaded policies to prevent loops
        TreeSet policyUrls = new TreeSet();

        // Stack of policy urls as includes are entered
        Stack policyStack = new Stack();

        // Check this is a valid policy.
        Node childNode;

        if (element.getNamespaceURI() != null || !element.getLocalName().equals("policy")) {
            throw new VRDException(9127, RuleUtil.getNodeLocation(element), "policy");
        }

        // Process child elements.
        int ruleOrdinal = 0;
        for (childNode = element.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
            if (childNode.getNodeType() != Node.ELEMENT_NODE)
                continue;

            if (childNode.getNamespaceURI() != null) {
                throw new VRDException(9124, RuleUtil.getNodeLocation(childNode), childNode.getNodeName(), "policy");
            }

            String nodeName = childNode.getLocalName();
            if (nodeName.equals("description")) {
                if (policyDescription != null) {
                    throw new VRDException(9126, RuleUtil.getNodeLocation(childNode), childNode.getNodeName());
                }
                // A description is accepted only before the first rule; after any enabled rule it
                // is rejected as misplaced.
                if (rulesList.size() != 0) {
                    throw new VRDException(9124, RuleUtil.getNodeLocation(childNode), childNode.getNodeName(), "policy");
                }
                String description = XdsUtil.getNodeText(childNode);
                if (description.length() != 0) {
                    policyDescription = "'" + description + "'";
                }

            } else if (nodeName.equals("rule")) {
                // Disabled rules are skipped without taking an ordinal, so the default "#n"
                // descriptions count only enabled rules.
                if (!RuleUtil.getAttrBoolean((Element)childNode, "disabled", false)) {
                    Rule rule = new Rule((Element)childNode, ruleOrdinal++);
                    rulesList.add(rule);
                }

            } else if (nodeName.equals("include")) {
                if (RuleUtil.getAttrBoolean((Element)childNode, "disabled", false)) {
                    continue;
                }

                // enforce maximum recursion depth.
                if (policyStack.size() > 100) {
                    throw new VRDException(9178, RuleUtil.getNodeLocation(childNode), childNode.getNodeName());
                }

                // push the current policy name stack index
                policyStack.push(new TreeSet(policyUrls));

                // add the pop additional pop include instruction
                element.insertBefore(
                    element.getOwnerDocument().createElementNS(null, "pop_include"),
                    childNode.getNextSibling());

                // import the included policy after the include.
                includePolicy((Element)childNode, policyUrls);

            } else if (nodeName.equals("pop_include")) {
                // a pop without a matching include is invalid
                if (policyStack.empty()) {
                    throw new VRDException(9124, RuleUtil.getNodeLocation(childNode), childNode.getNodeName(), "policy");
                }
                // unwind the recursion index stack
                policyUrls = (TreeSet)policyStack.pop();

            } else {
                throw new VRDException(9124, RuleUtil.getNodeLocation(childNode), childNode.getNodeName(), "policy");
            }
        }

        // Update the policyDescription if necessary
        if (policyDescription == null && element instanceof NodeImpl) {
            policyDescription = ((NodeImpl)element).getBaseURI();

            // Remove path if one is present.
            if (policyDescription != null && policyDescription.length() > 0) {
                Pattern p = Pattern.compile("^.*?([^/\\#]+)(#XmlData)?$");
                Matcher m = p.matcher(policyDescription);
                if (m.matches()) {
                    policyDescription = m.replaceFirst("$1");
                }
            }
        }

        // The field is never null after construction, even when the element has no base URI.
        if (policyDescription == null) {
            policyDescription = "";
        }

        rules = (Rule[]) rulesList.toArray(new Rule[rulesList.size()]);
    }

    // ══════════════════════════════════════════════════════════════════════
    // RuleProcessor methods
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Apply rules.
     *
     * @param document
     *            document to apply rules to.
     * @param context
     *            dynamic rule context.
     * @return the possibly modified document.
     * @throws VRDException -
     *             error during rule processing.
     */
    public Document applyRules(Document document, RuleDynamicContext context) throws VRDException
    {

        // Apply rules for each element in the document.
        staticContext.tracer.trace(3, "rct_applying_rules", messageSource, policyDescription);
        staticContext.tracer.pushIndent(1);

        boolean oldForceDirect = context.forceDirect;
        try {
            Element root = document.getDocumentElement();
            if (root != null) {
                // Only an unqualified nds, input or output root is processed; with any other root
                // no rules run and the document is returned unchanged.
                if (root.getNamespaceURI() != null
                    || (!root.getLocalName().equals("nds") && !root.getLocalName().equals("input") && !root
                        .getLocalName().equals("output"))) {
                    root = null;
                } else if (root.getLocalName().equals("nds")) {
                    Element inputElement = XdsUtil.getFirstElementByTagNameNS(root, null, "input");
                    if (inputElement != null) {
                        root = inputElement;
                    } else {
                        root = XdsUtil.getFirstElementByTagNameNS(root, null, "output");
                    }
                }
            }

            if (root != null) {
                Element[] inputNodes = XdsUtil.getChildElements(root);
                // Shallow clone: the sandbox copy keeps the attributes of input or output but none
                // of its children. Each node is moved in one at a time.
                Element inputNode = (Element)root.cloneNode(false);
                Element wrapper;
                // When the commands sit under nds, the sandbox repeats the nds wrapper so rules
                // see the same ancestry as in the real document.
                if (root != document.getDocumentElement()) {
                    wrapper = (Element)document.getDocumentElement().cloneNode(false);
                    wrapper.appendChild(inputNode);
                } else {
                    wrapper = inputNode;
                }
                // Outer node used as a sand box for processing this document.
                DocumentFragment doc = document.createDocumentFragment();
                doc.appendChild(wrapper);
                // The trailing empty text node is part of the fragment given to the rules as
                // context.sandBoxFragment.
                doc.appendChild(document.createTextNode(""));
                context.sandBoxFragment = doc; // sandboxed imports

                // Commands on the output channel are always marked for direct execution by actions
                // that honour forceDirect; the previous flag is restored in the finally block.
                if (root.getLocalName().equals("output")) {
                    context.forceDirect = true;
                }

                for (int i = 0; i < inputNodes.length; i++) {
                    staticContext.tracer.trace(3, "rct_applying_to", messageSource,
                        inputNodes[i].getNodeName(), new Integer(i + 1));
                    staticContext.tracer.pushIndent(1);

                    // Move the node into the sand box element for processing.
                    Node insertBefore = inputNodes[i].getNextSibling();
                    inputNode.appendChild(inputNodes[i]);

                    try {
                        // Local variables are fresh for each input node, so values set while
                        // handling one node never reach the next.
                        context.localVariables = new TreeMap();
                        context.localVariables.put("fromNds", new Boolean(staticContext.fromNDS));
                        context.localVariables.put("srcQueryProcessor", context.srcQueryProcessor);
                        context.localVariables.put("destQueryProcessor", context.destQueryProcessor);
                        context.localVariables.put("srcCommandProcessor", context.srcCommandProcessor);
                        context.localVariables.put("destCommandProcessor", context.destCommandProcessor);
                        context.localVariables.put("dnConverter", dnConverter);

                        // For each rule...
                        for (int rn = 0; rn < rules.length; rn++) {

                            // Reset the unmatched count
                            context.unmatchedSrcDnComponentCount = -1;

                            // Do the conditions match.
                            Rule rule = rules[rn];
                            if (!rule.evaluateConditions(inputNodes[i], context)) {
                                continue;
                            }

                            staticContext.tracer.trace(3, "rct_applying_rule", messageSource,
                                rule.description);
                            staticContext.tracer.pushIndent(1);
                            try {
                                // An action set that returns true stops the remaining rules for
                                // this node only; later nodes still run every rule.
                                if (rule.actions.apply(inputNodes[i], context)) {
                                    break;
                                }
                            }
                            finally {
                                staticContext.tracer.popIndent();
                            }
                        }

                    }
                    catch (Throwable th) {
                        Element[] results = XdsUtil.getChildElements(inputNode);
                        // Restore the results back into the original tree.
                        for (int resultNum = 0; resultNum < results.length; resultNum++) {
                            // Results without a "direct" attribute go back into the document;
                            // those with one are taken out and run below.
                            if (results[resultNum].getAttributeNS(null, "direct").length() == 0) {
                                // Move back into the original tree
                                root.insertBefore(results[resultNum], insertBefore);
                                // A null entry marks a result already returned to the tree, so the
                                // loop below skips it.
                                results[resultNum] = null;
                            } else {
                                // Remove from tree
                                inputNode.removeChild(results[resultNum]);
                            }
                        }

                        context.localVariables = null;
                        staticContext.tracer.popIndent();

                        // Rethrow the error
                        throw th;
                    }

                    Element[] results = XdsUtil.getChildElements(inputNode);
                    // Restore the results back into the original tree.
                    for (int resultNum = 0; resultNum < results.length; resultNum++) {
                        if (results[resultNum].getAttributeNS(null, "direct").length() == 0) {
                            // Move back into the original tree
                            root.insertBefore(results[resultNum], insertBefore);
                            results[resultNum] = null;
                        } else {
                            // Remove from tree
                            inputNode.removeChild(results[resultNum]);
                        }
                    }
                    context.localVariables = null;
                    staticContext.tracer.popIndent();

                    // Loop through all top level results
                    for (int resultNum = 0; resultNum < results.length; resultNum++) {
                        // Skip if we moved it back into the tree.
                        if (results[resultNum] == null) {
                            continue;
                        }

                        // All remaining results are commands to be executed directly.
                        // The "direct" attribute names the side on which the
                        // command is executed; it is removed before execution.
                        String processSide = results[resultNum].getAttributeNS(null, "direct");
                        results[resultNum].removeAttributeNS(null, "direct");

                        // Each direct command is run alone, in a new input document, and before
                        // later nodes are processed.
                        Element singleCommand = NdsDtd.createDoc("input");
                        Document newDocument = singleCommand.getOwnerDocument();
                        DOMUtil.addNamespaceDecls(results[resultNum]);
                        singleCommand.appendChild(newDocument.importNode(results[resultNum],
                            true));
                        // Any value other than "src", including "dest", goes to the destination
                        // command processor.
                        if (processSide.equals("src")) {
                            context.srcCommandProcessor.execute(newDocument);
                        } else { // All remaining nodes are for destCommand processor.
                            context.destCommandProcessor.execute(newDocument);
                        }
                    }
                }
            }
        }
        finally {
            // Pops the indent pushed at the start and clears the sandbox and forceDirect even when
            // a rule throws.
            staticContext.tracer.popIndent();
            context.sandBoxFragment = null;
            context.forceDirect = oldForceDirect;
        }

        if (staticContext.tracer.getLevel() >= 3) {
            staticContext.tracer.trace("rct_rulret", RuleConstants.messageSource);
            staticContext.tracer.trace(document);
        }

        // Apply the remaining rules set.
        if (nextRule != null) {
            // Later processors in the chain get the document this one produced.
            document = nextRule.applyRules(document, context);
        }

        return document;
    }

    /**
     * Add a next rule processor to the list.
     *
     * @param nextRule -
     *            next rule processor.
     */
    public void setNextRule(RuleProcessor nextRule)
    {
        this.nextRule = nextRule;
    }

    // ══════════════════════════════════════════════════════════════════════
    // produce rules from an included policy
    // ══════════════════════════════════════════════════════════════════════

    /**
     * add the rules contained in a policy (may be external) at the current point
     */
    public void includePolicy(Element element, TreeSet policyUrls)
        throws VRDException
    {
        String vnd_nds_stream = "vnd.nds.stream";

        // get the name of the policy as provided
        String name = RuleUtil.getAttrString(element, "name", null);
        StringBuffer nameSb = null;

        ConfigAbstraction registry = (ConfigAbstraction)ThreadGroupVars.get("registry");

        // This will be the base component of the URL for
        // resolving relative URLs
        URL baseUrl = null;
        String baseUrlString = null;
        URL url = null;
        String urlString = null;
        if (element instanceof NodeImpl) {
            baseUrlString = ((NodeImpl)element).getBaseURI();
            if (baseUrlString != null && baseUrlString.length() != 0) {
                try {
                    // The including policy's own URL is recorded, so a policy that includes itself
                    // is reported as a loop.
                    policyUrls.add(baseUrlString);
                    baseUrl = new URL(baseUrlString);
                } catch (MalformedURLException e) {
                }
            }
        }

        try {
            url = new URL(name);
        }
        catch (MalformedURLException e) {
            // do not generate a exception if there is a base URL or the name
            // is an NDS name, otherwise complain
            if ((baseUrl == null && name.charAt(0) != '\\')) {
                throw new VRDException(9128, RuleUtil.getNodeLocation(element), name, "name", element.getNodeName());
            }
        }

        if (url == null) {
            try {
                // A directory name in backslash form is rewritten as a vnd.nds.stream URL with
                // slash separators and the "#XmlData" suffix, carrying the tree name when a
                // registry is present.
                if (name.charAt(0) == '\\') {
                    XdsDN xdsdn = new XdsDN(name, "00.\\+=*'".toCharArray());
                    if (registry != null) {
                        xdsdn.setTreeName(registry.getTreeName());
                    }

                    nameSb = new StringBuffer(128);
                    nameSb.append(vnd_nds_stream);
                    nameSb.append(":/");
                    nameSb.append(xdsdn.getDN("00./+=*\\".toCharArray()));
                    nameSb.append("#XmlData");
                    url = new URL(nameSb.toString());
                }
                else {
                    // Relative names under an NDS stream base are converted to slash-separated DN
                    // form with "#XmlData" before resolving, the same way as absolute directory
                    // names.
                    if (baseUrl.getProtocol().equals(vnd_nds_stream)) {
                        XdsDN xdsdn = new XdsDN(name, "00.\\+=*'".toCharArray());
                        nameSb = new StringBuffer(128);
                        nameSb.append(xdsdn.getDN("00./+=*\\".toCharArray()));
                        nameSb.append("#XmlData");
                        url = new URL(baseUrl, nameSb.toString());
                    }
                    else {
                        url = new URL(baseUrl, name);
                    }

                }
            }
            catch (MalformedURLException e) {
                throw new VRDException(9128, RuleUtil.getNodeLocation(element), name, "name", element.getNodeName());
            }
        }

        // Check that this policy is not already expanded onto the stack
        urlString = url.toString();

        // The same URL already on the chain means a circular include.
        if (policyUrls.contains(urlString)) {
            throw new VRDException(9176, RuleUtil.getNodeLocation(element), urlString);
        }

        policyUrls.add(urlString);

        // read the document
        XmlDocument document = new XmlDocument();
        try {
            document.readDocument(url);
        }
        catch (IOException e) {
            throw new VRDException(9177, RuleUtil.getNodeLocation(element), urlString, e.toString());
        }

        // get the dom document
        Document included = document.getDocument();

        // punt if the included policy has any problems
        if (included == null) {
            throw new VRDException(9013, document.getParserErrorMsgString());
        }

        // set the base
        if (included instanceof NodeImpl) {
            ((NodeImpl)included).setBaseURI(urlString);
        }

        // run initializers
        if (registry != null) {
            try {
                // The included document goes through the registry's processing before its policy
                // element is checked.
                included = registry.processDocument(included);
            }
            catch (VRDException vrde) {
                throw vrde;
            }
            catch (Exception e) {

                throw new VRDException(e);
            }
        }

        Element policy = included.getDocumentElement();

        // throw error if the document is not a policy
        if (policy.getNamespaceURI() != null || !policy.getLocalName().equals("policy")) {
            throw new VRDException(9127, RuleUtil.getNodeLocation(policy), "policy");
        }

        // everything is ready to do the substitution
        Node nextSibling = element.getNextSibling();
        Node parent = element.getParentNode();
        Document ownerDocument = element.getOwnerDocument();
        // Included children are inserted before the include's next sibling, the pop_include
        // marker. The included description is dropped, since the constructor would reject a
        // description after rules.
        Node child = policy.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNamespaceURI() != null) {
                    throw new VRDException(9124, RuleUtil.getNodeLocation(child), child.getNodeName(), "policy");
                }

                if (!child.getLocalName().equals("description")) {
                    parent.insertBefore(ownerDocument.importNode(child, true), nextSibling);
                }
            }
            child = child.getNextSibling();
        }
    }

    // Rule -----------------------------------------------------------------
    // ══════════════════════════════════════════════════════════════════════
    /**
     * Represents a DirXMLScript rule.
     */
    protected class Rule
    {
        /** Rule conditions. */
        ConditionSet conditions = null;

        /** Rule actions. */
        ActionSet actions = null;

        /** Ordinal number of rule. */
        int ordinal;

        /** Rule description. */
        String description = null;

        /**
         * Create a rule object.
         *
         * @param ruleElement -
         *            element node for the rule.
         * @param ordinal -
         *            ordinal number of rule.
         * @throws VRDException -
         *             rule is invalid.
         */
        protected Rule(Element ruleElement, int ordinal)
            throws VRDException
        {
            this.ordinal = ordinal;

            // Process child nodes.
            Node childNode;

            for (childNode = ruleElement.getFirstChild(); childNode != null; childNode = childNode
                .getNextSibling()) {
                if (childNode.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                if (childNode.getNamespaceURI() != null) {
                    throw new VRDException(9124, RuleUtil.getNodeLocation(childNode), childNode.getNodeName(), "policy");
                }

                String nodeName = childNode.getLocalName();
                if (nodeName.equals("description")) {
                    if (description != null) {
                        throw new VRDException(9126, RuleUtil.getNodeLocation(childNode), childNode.getNodeName());
                    }
                    // The description must come before conditions and actions.
                    if (conditions != null || actions != null) {
                        throw new VRDException(9124, RuleUtil.getNodeLocation(childNode), childNode.getNodeName(), "rule");
                    }
                    String description = XdsUtil.getNodeText(childNode);
                    if (description.length() != 0) {
                        this.description = "'" + description + "'";
                    }

                } else if (nodeName.equals("comment")) {
                    // ignore

                } else if (nodeName.equals("conditions")) {
                    if (conditions != null) {
                        throw new VRDException(9126, RuleUtil.getNodeLocation(childNode), childNode.getNodeName());
                    }
                    // Conditions must come before actions.
                    if (actions != null) {
                        throw new VRDException(9124, RuleUtil.getNodeLocation(childNode), childNode.getNodeName(), "rule");
                    }
                    conditions = new ConditionSet((Element)childNode, staticContext);

                } else if (nodeName.equals("actions")) {
                    if (actions != null) {
                        throw new VRDException(9126, RuleUtil.getNodeLocation(childNode), childNode.getNodeName());
                    }
                    actions = new ActionSet((Element)childNode, staticContext);

                } else {
                    throw new VRDException(9124, RuleUtil.getNodeLocation(childNode), childNode.getNodeName(), "rule");
                }
            }

            // Set default description.
            if (description == null) {
                // One-based; the first enabled rule is "#1".
                description = "#" + (ordinal + 1);
            }

            // Check for required elements.
            if (conditions == null) {
                throw new VRDException(9127, RuleUtil.getNodeLocation(ruleElement), "conditions");
            }
            if (actions == null) {
                throw new VRDException(9127, RuleUtil.getNodeLocation(ruleElement), "actions");
            }
        }

        /**
         * Evaluate the conditions of a rule.
         *
         * @param node -
         *            input node to process.
         * @param context -
         *            dynamic rule context
         * @throws VRDException -
         *             error processing rule.
         */
        protected boolean evaluateConditions(Element node, RuleDynamicContext context)
            throws VRDException
        {
            boolean isSelected;
            staticContext.tracer.trace(3, "rct_eval_select", messageSource, description);
            staticContext.tracer.pushIndent(1);
            try {
                isSelected = conditions.evaluateCondition(node, context);
            }
            finally {
                staticContext.tracer.popIndent();
            }

            if (staticContext.tracer.getLevel() >= 3) {
                if (isSelected) {
                    staticContext.tracer.trace("rct_rule_selected", RuleConstants.messageSource);
                } else {
                    staticContext.tracer.trace("rct_rule_rejected", RuleConstants.messageSource);
                }
            }

            return isSelected;

        }
    }
}
