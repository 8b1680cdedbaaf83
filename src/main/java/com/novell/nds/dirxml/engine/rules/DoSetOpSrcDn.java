package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Sets the source DN of the current operation; DoSetOpDestDn.apply writes src-dn for this class.
 */
class DoSetOpSrcDn extends DoSetOpDestDn
{
   /**
    * Initializes the instruction.
    * 
    * @param e the element that identifies the instruction to be initialized
    * @param staticContext context for compiled rule
    * 
    * @throws VRDException
    */
   protected DoSetOpSrcDn(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      // DoSetOpDestDn parses and checks the element; this constructor adds no checks of its own.
      super (e, staticContext);
   }
}
