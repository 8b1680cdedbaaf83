package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Like setting a destination value, but it clears the old values and, through flag 4, sends the
 * change toward the source.
 */
class DoSetSrcAttrValue extends DoAddDestAttrValue
{
   /**
    * Compiles an instance of this class from an element. 
    * 
    * @param e the element to compile
    * @param staticContext static context for the rule.
    * @throws VRDException If a valid instance can not be compiled. 
    */
   protected DoSetSrcAttrValue(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      this.needsClear = true;

      this.baseFlags |= RuleUtil.FOC_DIRECT_SRC;

      this.directFlags = RuleUtil.FOC_DIRECT_SRC;
   }
}
