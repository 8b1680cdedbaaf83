package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Replaces the operation's association children with a single association that holds the evaluated
 * argument.
 */
class DoSetOpAssociation extends Action
{
   /**
    * The value of the association attribute.
    */
   private Arg argAssociation;

   /**
    * Initializes the instruction.
    * 
    * @param e the element that identifies the instruction to be initialized
    * @param staticContext context for compiled rule
    * 
    * @throws VRDException
    */
   protected DoSetOpAssociation(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      Arg[] args = Arg.getArgs(e, staticContext);
      if (args == null || args.length == 0)
      {
         throw new VRDException(
            9127,
            this.location, "arg-association");
      }
      for (int i = 0; i < args.length; ++i)
      {
         // Exactly one association argument is allowed.
         if (i > 0)
         {
            throw new VRDException(
               9124,
               args[i].location,
               args[i].getTypeElementName(), e.getNodeName());
         }
         switch (args[i].getType())
         {
            case Arg.TYPE_ASSOCIATION:
               this.argAssociation = args[i];
               break;
            
            default:
               throw new VRDException(
                  9124,
                  args[i].location,
                  args[i].getTypeElementName(), e.getNodeName());
         }
      }
      if (this.argAssociation == null)
      {
         throw new VRDException(
            9127,
            this.location, "arg-association");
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
      Document d = e.getOwnerDocument();
      String value = this.argAssociation.evaluate(e, dynamicContext).toString();
      Element a = XdsUtil.getFirstChildElementByTagNameNS(e, null, "association");
      // Every existing association is removed, so that the operation never ends up with two of
      // them.
      while (a != null)
      {
         e.removeChild(a);
         a = XdsUtil.getFirstChildElementByTagNameNS(e, null, "association");
      }
      a = d.createElementNS(null, "association");
      // The new association is placed as the first child. On an operation with no children,
      // insertBefore with null simply appends it.
      e.insertBefore(a, e.getFirstChild());
      XdsUtil.setNodeText(a, value);
      return false;
   }
}
