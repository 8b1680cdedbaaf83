/*
 * Base type for rule actions. The constructor records the static context, the element's location,
 * a trace display string and a when index read from the element. Subclasses supply apply.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Abstract base class for all actions.
 *
 */
abstract class Action implements RuleConstants
{
  protected RuleStaticContext staticContext;

  protected String location;
  protected String display;

  protected int when;

  protected Action(Element elem, RuleStaticContext context)
    throws VRDException
  {
    staticContext = context;
    location = RuleUtil.getNodeLocation(elem);
    // A set shows its bare element name, while a single action shows a readable form of its
    // element.
    if(this instanceof ActionSet)
    {
      display = elem.getNodeName();
    }
    else
    {
      display = displayString.getActionString(elem);
    }
    // Direct actions get a different default when index than other actions.
    if(RuleUtil.getAttrBoolean(elem,"direct",false))
    {
      when = RuleUtil.getAttrIndex(elem,"when",3,WHEN_TABLE);
    }
    else
    {
      when = RuleUtil.getAttrIndex(elem,"when",0,WHEN_TABLE);
    }
  }

  abstract boolean apply(Element elem, RuleDynamicContext context)
    throws VRDException;
}
