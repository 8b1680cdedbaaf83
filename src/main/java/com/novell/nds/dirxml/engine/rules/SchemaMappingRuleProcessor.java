/*
 * Rewrites class-name and attr-name attribute values in a rule input document, using name maps
 * loaded once from an attr-name-map element. The constructor picks the nds-name or app-name child
 * as the lookup side from staticContext.fromNDS and fills both maps. applyRules then edits the
 * input in place: it renames attributes by the class name of their nearest class-name ancestor,
 * and renames classes before or after that pass, so the class part of each attribute key is always
 * an nds-side class name. The edited document goes to the processor set through setNextRule, if
 * any.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.CaseIgnoreStringKey;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//=============================================================================
// Class: SchemaMappingRuleProcessor
//=============================================================================

public class SchemaMappingRuleProcessor implements RuleProcessor, RuleConstants
{
    /**
     * Supplies the direction flag and tracer that every applyRules call reads.
     */
    private RuleStaticContext staticContext = null;
    /**
     * Maps a wrapped source-side class name to its target-side name; filled only by the
     * constructor and read-only afterwards.
     */
    private HashMap classMap = new HashMap();
    /**
     * Keys are "<class-name attribute>::<source attr name>". An attr-name entry without a
     * class-name attribute gets "" from getAttributeNS, so its key starts with "::" and serves as
     * a fallback for any class.
     */
    private HashMap attrMap = new HashMap();
    private RuleProcessor nextRule;


    public SchemaMappingRuleProcessor(Element mapElement,
        RuleStaticContext staticContext)
        throws VRDException
    {
        this.staticContext = staticContext;

        // Only a non-namespaced attr-name-map element is accepted
        if (mapElement.getNamespaceURI() != null || !mapElement.getLocalName().equals("attr-name-map"))
            throw new VRDException(9127, RuleUtil.getNodeLocation(mapElement), "attr-name-map");

        // The source child is nds-name when fromNDS is set and app-name otherwise; the target
        // child is the other one.
        String fromName;
        String toName;
        if (staticContext.fromNDS) {
            fromName = "nds-name";
            toName = "app-name";
        }
        else {
            fromName = "app-name";
            toName = "nds-name";
        }

        // Load class names
        NodeList classNames = mapElement.getElementsByTagNameNS(null, "class-name");
        for (int i = 0; i < classNames.getLength(); i++) {
            Element classNameNode = (Element)classNames.item(i);
            CaseIgnoreStringKey newFromValue = new CaseIgnoreStringKey(getMapName(classNameNode, fromName));
            String newToValue = getMapName(classNameNode, toName);
            // A duplicate source name only logs a warning; HashMap.put then replaces the earlier
            // entry, so the last one in document order wins.
            if (classMap.containsKey(newFromValue))
                StatusLog.logWarning(8030, "class-name", newFromValue.toString());
            classMap.put(newFromValue, newToValue);
        }

        // Load attribute names as a map from:
        //     <ClassName>::<FromAttributeName>
        // to:
        //     <ToAttributeName>
        NodeList attrNames = mapElement.getElementsByTagNameNS(null, "attr-name");
        for (int i = 0; i < attrNames.getLength(); i++) {
            Element attrNameNode = (Element)attrNames.item(i);
            String className = attrNameNode.getAttributeNS(null, "class-name");
            String fromValue = getMapName(attrNameNode, fromName);
            String toValue = getMapName(attrNameNode, toName);
            // Example: class-name="User" with source name "cn" gives the key "User::cn".
            CaseIgnoreStringKey newFromValue = new CaseIgnoreStringKey(className + "::" + fromValue);
            if (attrMap.containsKey(newFromValue))
                StatusLog.logWarning(8030, "attr-name", newFromValue.toString());
            attrMap.put(newFromValue, toValue);
        }
    } // constructor


    /**
     * Returns the text of the first child element named tagName. A missing child raises 9025 and
     * empty text raises 9027, so every stored map entry has non-empty names on both sides.
     */
    private static String getMapName(Element rootElement, String tagName)
        throws VRDException
    {
        Element nameElement = XdsUtil.getFirstChildElementByTagNameNS(
            rootElement, null, tagName);
        if (nameElement == null)
            throw new VRDException(9025, tagName);

        String mapName = XdsUtil.getNodeText(nameElement);
        if (mapName.length() == 0)
            throw new VRDException(9027, tagName);

        return mapName;
    }


    public Document applyRules(Document input, RuleDynamicContext dynamicContext)
        throws VRDException
    {
        // This code uses:
        //    <attr-name attr-name=""/>
        // and ancestor:
        //    <class-name class-name=""/>
        Document output = input;
        // The indent pushed here is popped in the finally block even when a lookup throws.
        staticContext.tracer.pushIndent(1);
        try {
            // Loop through attribute names
            Element[] attrRefs = XdsUtil.getElementsByTagNameWithAttrNS(
                input, "*", "*", null, "attr-name");
            String attrName;
            String className;
            String newName;
            // when not coming from NDS, class names are mapped before the attributes
            if (!staticContext.fromNDS) {
                // Classes are renamed first on this path, so the ancestor class names read below
                // are already nds-side names, the same side the fromNDS path sees by renaming only
                // afterwards.
                fixClassNames(input);
            }
            for (int i = 0; i < attrRefs.length; i++) {
                attrName =
                    attrRefs[i].getAttributeNS(null, "attr-name");
                // With no class-name ancestor, className is "" and the lookup key becomes "::"
                // plus the attribute name.
                Element classNameParent = XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(
                    attrRefs[i], "*", "*", null, "class-name");
                // may not have a class-name associated with element
                className = classNameParent == null ? "" :
                    classNameParent.getAttributeNS(null, "class-name");

                newName = (String)attrMap.get(new CaseIgnoreStringKey(className + "::" + attrName));
                if (newName != null) {
                    attrRefs[i].setAttributeNS(null, "attr-name", newName);
                    staticContext.tracer.trace(3, "rct_matto", messageSource, attrName, newName);
                }
                else {
                    // The retry is only needed with a non-empty class, because an empty className
                    // already looked up "::attr". Example: "User::cn" misses, then "::cn" is
                    // tried.
                    if (className.length() != 0) {
                        // Try with no class name
                        newName = (String)attrMap.get(new CaseIgnoreStringKey("::" + attrName));
                        if (newName != null) {
                            attrRefs[i].setAttributeNS(null, "attr-name", newName);
                            staticContext.tracer.trace(3, "rct_matto", messageSource, attrName, newName);
                        }
                    }
                    else
                        staticContext.tracer.trace(3, "rct_nmatt", messageSource, attrName);
                }
            }
            // when coming from NDS, class names are mapped after the attributes
            if (staticContext.fromNDS) {
                fixClassNames(input);
            }
        }
        catch (Exception e) {
            // Any failure, including a VRDException, is rewrapped in a new VRDException.
            throw new VRDException(e);
        }
        finally {
            staticContext.tracer.popIndent();
        }
        // Pass control to next rule processor
        if (nextRule != null)
            output = nextRule.applyRules(output, dynamicContext);
        // Output is the input document itself unless the next rule returns another one. The next
        // rule runs outside the try, after the indent is restored, so its exceptions reach the
        // caller unwrapped.
        return (output);
    }

    /**
     * Renames every element that has a class-name attribute through classMap and traces both
     * matches and misses; unmatched names are left unchanged.
     */
    void fixClassNames(Document doc)
    {
        Element[] classRefs = XdsUtil.getElementsByTagNameWithAttrNS(
            doc, "*", "*", null, "class-name");
        for (int i = 0; i < classRefs.length; i++) {
            String className =
                classRefs[i].getAttributeNS(null, "class-name");
            String newName = (String)classMap.get(new CaseIgnoreStringKey(className));
            if (newName != null) {
                classRefs[i].setAttributeNS(null, "class-name", newName);
                staticContext.tracer.trace(3, "rct_mclsto", messageSource, className, newName);
            }
            else
                staticContext.tracer.trace(3, "rct_nmcls", messageSource, className);
        }
    }
    /**
     * Links this processor into a chain; applyRules passes its result to this rule when it is not
     * null.
     */
    public void setNextRule(RuleProcessor nextRule)
    {
        this.nextRule = nextRule;
    }
}
