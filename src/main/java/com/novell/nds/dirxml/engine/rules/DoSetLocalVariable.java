package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Stores one evaluated argument under a name in the dynamic context's local variables. An existing
 * entry with that name is replaced.
 */
class DoSetLocalVariable extends Action
{
   private Arg arg = null;

   /**
    * The variable name.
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
   protected DoSetLocalVariable(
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
         // Exactly one argument is allowed, and it must be one of the three accepted types.
         if (i > 0)
         {
            throw new VRDException(
               9124,
               args[i].location,
               args[i].getTypeElementName(), e.getNodeName());
         }
         switch (args[i].getType())
         {
            case Arg.TYPE_NODE_SET:
            case Arg.TYPE_STRING:
            case Arg.TYPE_OBJECT:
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
    * @param source the current source object
    * @param dynamicContext dynamic context for rule application
    * 
    * @return true if apply should be applied to the next value
    * 
    * @throws VRDException
    */
   boolean apply(Element source, RuleDynamicContext dynamicContext)
   throws VRDException
   {
      // The evaluated object is stored as it is, without converting it to a string, so later
      // readers get the argument's own result type.
      dynamicContext.localVariables.put(this.name, this.arg.evaluate(source, dynamicContext));
      return false;
   }
}
