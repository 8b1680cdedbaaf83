package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Logs a status message at the configured level. The fatal and retry levels also abort by
 * throwing.
 */
class DoStatus extends Action
{
   private Arg argString = null;

   /**
    * The value of the level attribute.
    */
   private String level;

   /**
    * Initializes the instruction.
    * 
    * @param e the element that identifies the instruction to be initialized
    * @param staticContext context for compiled rule
    * 
    * @throws VRDException
    */
   protected DoStatus(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      this.level = RuleUtil.getAttrString(e, "level", null);
      Arg[] args = Arg.getArgs(e, staticContext);
      if (args == null || args.length == 0)
      {
         throw new VRDException(
            9127,
            this.location, "arg-string");
      }
      for (int i = 0; i < args.length; ++i)
      {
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
      String string = this.argString.evaluate(e, dynamicContext).toString();
      Document d = e.getOwnerDocument();
      Element s = d.createElementNS(null, "status");
      // The level is never checked when the rule is compiled, so any string is logged as it is.
      s.setAttributeNS(null, "level", this.level);
      // The status inherits the event-id of the current operation, which links the message to the
      // event.
      XdsUtil.copyAttributeNS(e, null, "event-id", s);
      XdsUtil.setNodeText(s, string);
      // The message is logged before throwing, so that even fatal and retry statuses are recorded.
      StatusLog.log(s);
      if (this.level.equals("fatal"))
      {
         throw new VRDException(9173, string);
      }
      else if (this.level.equals("retry"))
      {
         throw new VRDException(9174, string);
      }
      return false;
   }
}
