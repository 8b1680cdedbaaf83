package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Same as the add-destination-value action, except that needsClear makes existing values get
 * replaced rather than added to.
 */
class DoSetDestAttrValue extends DoAddDestAttrValue
{
   /**
    * Compiles an instance of this class from an element. 
    * 
    * @param e the element to compile
    * @param staticContext static context for the rule.
    * @throws VRDException If a valid instance can not be compiled. 
    */
   protected DoSetDestAttrValue(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      this.needsClear = true;
   }
}
