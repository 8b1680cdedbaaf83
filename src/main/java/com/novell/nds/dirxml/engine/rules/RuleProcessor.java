package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Document;

/**
 * A compiled policy (DirXML Script, XSLT or schema mapping) that transforms XDS documents; policies
 * are chained, each passing its result to the next.
 */
public interface RuleProcessor
{
  /**
   * Applies this policy and the ones chained after it.
   *
   * @param document the XDS document to transform
   * @param context per-document state of this run
   * @return the transformed document
   * @throws VRDException the policy failed
   */
  public Document applyRules(Document document, RuleDynamicContext context)
    throws VRDException;

  /**
   * Sets the policy applied to the result of this one.
   */
  public void setNextRule(RuleProcessor nextRule);
}
