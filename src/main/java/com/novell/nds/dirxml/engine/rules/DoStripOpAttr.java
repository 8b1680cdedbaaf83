package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Element;

/**
 * Removes every child element whose attr-name matches the name, ignoring case, whatever the
 * child's tag.
 */
class DoStripOpAttr extends Action
{
   /**
    * The name of the op-attr to be stripped from a modify-attr,
    * or an add-attr for an add operation.
    */
   private String name;

   /**
    * Initializes the instruction.
    * 
    * @param e the element that identifies the instruction to be initialized
    * @param staticContext context for compiled rule
    * 
    * @throws VRDException
    */
   protected DoStripOpAttr(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      this.name = RuleUtil.getAttrString(e, "name", null);
   }
   
   /**
    * Applies the instruction.
    * 
    * @param e the current source object
    * @param dynamicContext dynamic context for rule application
    * 
    * @return true if apply should be applied to the next value
    * 
    * @throws VRDException
    */
   boolean apply(Element e, RuleDynamicContext dynamicContext)
   throws VRDException
   {
      // The matches are collected first and removed afterward, so that removal does not disturb
      // the search. With no match, nothing happens.
      Element[] n = XdsUtil.getChildElementsByTagNameWithAttrValueIgnoreCaseNS(e,
         "*", "*", null, "attr-name", this.name);
      for (int i = 0; i < n.length; ++i)
      {
         e.removeChild(n[i]);
      }
      return false;
   }
}
