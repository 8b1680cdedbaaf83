package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Sets the destination DN of the current operation. DoSetOpSrcDn reuses this class and sets the
 * source side instead.
 */
class DoSetOpDestDn extends Action
{
   protected Arg argDN;

   /**
    * Initializes the instruction.
    * 
    * @param e the element that identifies the instruction to be initialized
    * @param staticContext context for compiled rule
    * 
    * @throws VRDException
    */
   protected DoSetOpDestDn(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      Arg[] args = Arg.getArgs(e, staticContext);
      if (args == null || args.length == 0)
      {
         throw new VRDException(
            9127,
            this.location, "arg-dn");
      }
      for (int i = 0; i < args.length; ++i)
      {
         // Exactly one DN argument is accepted.
         if (i > 0)
         {
            throw new VRDException(
               9124,
               args[i].location,
               args[i].getTypeElementName(), e.getNodeName());
         }
         switch (args[i].getType())
         {
            case Arg.TYPE_DN:
               this.argDN = args[i];
               break;
            
            default:
               throw new VRDException(
                  9124,
                  args[i].location,
                  args[i].getTypeElementName(), e.getNodeName());
         }
      }
      if (this.argDN == null)
      {
         throw new VRDException(
            9127,
            this.location, "arg-dn");
      }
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
      boolean srcOrDest = (this instanceof DoSetOpSrcDn);
      e.setAttributeNS(null, srcOrDest ? "src-dn" : "dest-dn",
         this.argDN.evaluate(e, dynamicContext).toString());
      // The matching entry id is removed because it refers to the old DN. Keeping it could
      // contradict the new DN.
      e.removeAttributeNS(null, srcOrDest ? "src-entry-id" : "dest-entry-id");
      return false;
   }
}
