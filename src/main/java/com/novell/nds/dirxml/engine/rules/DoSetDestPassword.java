/*
 * Writes a password into an operation, either the current event or one found or created for
 * another entry. The constructor takes at most two arguments: an optional first dn or association
 * argument, and a required string argument. apply chooses the target entry from the explicit dn,
 * the explicit association, or the event's own association, dn and class name. It builds lookup
 * flags from the side and timing and calls findOrCreateModOperation. It copies entry ids when
 * needed, then evaluates the password while the sensitive counter is raised. Finally it replaces
 * any existing password children with a single new one.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DoSetDestPassword extends Action
{
   // If dn or association not specified, then use the current
   // event's dn or association.
   
   /**
    * The value specified by the instruction.
    */
   protected Arg argString = null;

   /**
    * DN for set destination DN rules.  
    */
   protected Arg argDN = null;

   /**
    * Association for the current event.
    */
   protected Arg argAssociation = null;

   /**
    * The class name associated with the current operation. default if none.
    */
   protected String className;


   protected DoSetDestPassword(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      // Defaults to an empty string; used when the target is given explicitly, or as a fallback
      // when the event has no class-name.
      this.className = RuleUtil.getAttrString(e, "class-name", "");
      Arg[] args = Arg.getArgs(e, staticContext);
      if (args != null)
      {
         for (int i = 0; i < args.length; ++i)
         {
            // Index 2 or higher is rejected, so at most two arguments are accepted.
            if (i > 1)
            {
               throw new VRDException(
                  9124, args[i].location,
                  args[i].getTypeElementName(), e.getNodeName());
            }
            switch (args[i].getType())
            {
            case Arg.TYPE_ASSOCIATION:
               if (this.argAssociation != null)
               {
                  throw new VRDException(
                     9126,
                     args[i].location, "arg-association");
               }
               if (this.argDN != null)
               {
                  throw new VRDException(
                     9125,
                     args[i].location, "arg-association", "arg-dn");
               }
               // An association must be the first argument, so an association placed after the
               // string argument fails here at i equal to 1.
               if (i > 0)
               {
                  throw new VRDException(
                     9124,
                     args[i].location, "arg-association", e.getNodeName());
               }
               this.argAssociation = args[i];
               break;

            case Arg.TYPE_DN:
               if (this.argDN != null)
               {
                  throw new VRDException(
                     9126,
                     args[i].location, "arg-dn");
               }
               if (this.argAssociation != null)
               {
                  throw new VRDException(
                     9125,
                     args[i].location, "arg-dn", "arg-association");
               }
               // The same ordering rule applies to a dn argument.
               if (i > 0)
               {
                  throw new VRDException(
                     9124,
                     args[i].location, "arg-dn", e.getNodeName());
               }
               this.argDN = args[i];
               break;
               
            case Arg.TYPE_STRING:
               if (this.argString != null)
               {
                  throw new VRDException(
                     9126,
                     args[i].location, "arg-value");
               }
               this.argString = args[i];
               break;

            default:
               throw new VRDException(
                  9124, args[i].location,
                  args[i].getTypeElementName(), e.getNodeName());
            }
         }
      }
      // The string argument is mandatory; for example, a lone arg-dn passes the loop but fails
      // here.
      if (this.argString == null)
      {
         throw new VRDException(
            9127,
            this.location, "arg-string");
      }
   }

   boolean apply(Element source, RuleDynamicContext dynamicContext)
   throws VRDException
   {
      String argDN = "";
      String association = "";
      String className = this.className;

      Document document = source.getOwnerDocument();
      int moreFlags = 0;
      // The source subclass reuses this method; this flag switches the dn attribute, the id
      // mapping and the lookup flags.
      boolean src = (this instanceof DoSetSrcPassword);

      if (this.argDN != null)
      {
         argDN = this.argDN.evaluate(source, dynamicContext).toString();
      }
      else if (this.argAssociation != null)
      {
         association = this.argAssociation.evaluate(source, dynamicContext).toString();
      }
      else
      {
         association = XdsUtil.getAssociationValue(source);
         // For the source side the event's src-dn is used, otherwise its dest-dn.
         argDN = source.getAttributeNS(null, (src) ? "src-dn" : "dest-dn");
         className = source.getAttributeNS(null, "class-name");
         if (className.length() == 0)
         {
            className = this.className;
         }
         if (!src && association.length() == 0 && argDN.length() == 0)
         {
            //We are creating a new entry so we want to make sure the operation is valid
            moreFlags = RuleUtil.FOC_FORCE_CURRENT;
         }

      }
      // Every lookup allows adding and carries the password flag; the branches below add at most
      // one side or timing flag.
      int flags = moreFlags | RuleUtil.FOC_ALLOW_ADD | RuleUtil.FOC_PASSWORD;
      // The checks run in order: source first, then when equal to 3 or forceDirect, then 2, then
      // 1; any other value of when adds nothing.
      if (src)
      {
         flags |= RuleUtil.FOC_DIRECT_SRC;
      }
      else if (this.when == 3 || dynamicContext.forceDirect)
      {
         flags |= RuleUtil.FOC_DIRECT_DEST;
      }
      else if (this.when == 2)
      {
         flags |= RuleUtil.FOC_FORCE_BEFORE;
      }
      else if (this.when == 1)
      {
         flags |= RuleUtil.FOC_FORCE_AFTER;
      }
      Element modOp = RuleUtil.findOrCreateModOperation(
         source,association, argDN, className, flags);
      if (modOp == null)
      {
         throw new VRDException(9145, this.location, this.display);
      }

      // Only a separate operation for the current event's entry gets its ids.
      if (this.argDN == null && this.argAssociation == null && modOp != source)
      {
         // For the source side the ids are swapped: dest-dn becomes src-dn, dest-entry-id becomes
         // src-entry-id, and src-entry-id becomes dest-entry-id.
         XdsUtil.copyAttributeNS(source, null, (src) ? "dest-dn" : "src-dn", modOp, null, "src-dn");
         XdsUtil.copyAttributeNS(source, null, (src) ? "dest-entry-id" : "src-entry-id", modOp, null, "src-entry-id");
         XdsUtil.copyAttributeNS(source, null, (src) ? "src-entry-id" : "dest-entry-id", modOp, null, "dest-entry-id");
      }

      String value;
      try
      {
         // The counter is raised only while the password is evaluated, and the finally block
         // lowers it even if evaluation throws; a counter rather than a flag allows nesting.
         ++dynamicContext.sensitive;
         value = this.argString.evaluate(source, dynamicContext).toString();
      }
      finally
      {
         --dynamicContext.sensitive;
      }

      Element n = XdsUtil.getFirstChildElementByTagNameNS(modOp, null, "password");
      // Every existing password child is removed, so the operation ends up with exactly one.
      while (n != null)
      {
         modOp.removeChild(n);
         n = XdsUtil.getFirstChildElementByTagNameNS(modOp, null, "password");
      }
      Element passwordElement = document.createElementNS(null, "password");
      // The password goes before the first operation-data child; if there is none, insertBefore
      // with a null reference appends it at the end.
      modOp.insertBefore(
         passwordElement, XdsUtil.getFirstChildElementByTagNameNS(modOp, null, "operation-data"));
      XdsUtil.setNodeText(passwordElement, value);
      return false;
   }
}
