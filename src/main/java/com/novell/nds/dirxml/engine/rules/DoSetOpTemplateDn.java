package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Reuses the DN argument handling of DoSetOpDestDn, but writes template-dn and touches no entry
 * id.
 */
class DoSetOpTemplateDn extends DoSetOpDestDn
{
   /**
    * Initializes the instruction.
    * 
    * @param e the element that identifies the instruction to be initialized
    * @param staticContext context for compiled rule
    * 
    * @throws VRDException
    */
   protected DoSetOpTemplateDn(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super (e, staticContext);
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
      // A template DN is meaningful only on a plain add. Any other operation raises an error.
      if (e.getNamespaceURI() != null || !e.getLocalName().equals("add"))
      {
         throw new VRDException(
            9146,
            this.location, "do-set-op-template-dn",
            e.getNodeName());
      }   
      e.setAttributeNS(null, "template-dn",
         this.argDN.evaluate(e, dynamicContext).toString());
      return false;
   }
}
