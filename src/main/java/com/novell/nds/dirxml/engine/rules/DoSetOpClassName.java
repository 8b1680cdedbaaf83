package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Overwrites the class-name attribute of the current operation with the evaluated string.
 */
class DoSetOpClassName extends Action
{
   /**
    * The value of the class-name attribute.
    */
   private Arg argString;

   /**
    * Initializes the instruction.
    * 
    * @param e the element that identifies the instruction to be initialized
    * @param staticContext context for compiled rule
    * 
    * @throws VRDException
    */
   protected DoSetOpClassName(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      Arg[] args = Arg.getArgs(e, staticContext);
      if (args == null || args.length == 0)
      {
         throw new VRDException(
            9127,
            this.location, "arg-string");
      }
      for (int i = 0; i < args.length; ++i)
      {
         // Exactly one string argument is accepted. An extra argument or a wrong type fails when
         // the rule is compiled.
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
               this.argString = args[i];
               break;
            
            default:
               throw new VRDException(
                  9124,
                  args[i].location,
                  args[i].getTypeElementName(), e.getNodeName());
         }
      }
      if (this.argString == null)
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
      // Any existing class-name is replaced. An empty result still sets the attribute, to an empty
      // value.
      e.setAttributeNS(null, "class-name",
         this.argString.evaluate(e, dynamicContext).toString());
      return false;
   }
}
