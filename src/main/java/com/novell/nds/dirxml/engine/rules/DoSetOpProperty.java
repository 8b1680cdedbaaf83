package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.OperationData;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Sets a named attribute on the operation's operation-data element, evaluated as a string.
 */
class DoSetOpProperty extends Action
{
   /**
    * Attribute value.
    */
   private Arg arg = null;

   /**
    * Attribute name.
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
   protected DoSetOpProperty(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      this.name = RuleUtil.getAttrString(e, "name", null);
      Arg[] args = Arg.getArgs(e, staticContext);
      if (args == null || args.length == 0)
      {
         throw new VRDException(
            9127,
            this.location, "arg-string");
      }
      for (int i = 0; i < args.length; ++i)
      {
         // Exactly one string argument is accepted.
         if (i > 0)
         {
            throw new VRDException(
               9124,
               args[i].location,
               args[i].getTypeElementName(), e.getNodeName());
         }
         switch (args[i].getType())
         {
            case Arg.TYPE_STRING:
               this.arg = args[i];
               break;
            
            default:
               throw new VRDException(
                  9124,
                  args[i].location,
                  args[i].getTypeElementName(), e.getNodeName());
         }
      }
      if (this.arg == null)
      {
         throw new VRDException(
            9127,
            this.location, "arg-string");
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
      OperationData od = new OperationData(e);
      Element o = od.getOpData();

      // create the operation-data element if the operation has none
      if (o == null)
      {
         o = e.getOwnerDocument().createElementNS(null, "operation-data");
         e.appendChild(o);
      }
      // The name is used as it is, so setting the same property again overwrites its earlier
      // value.
      o.setAttributeNS(null, this.name, this.arg.evaluate(e, dynamicContext).toString());
      return false;
   }
}
