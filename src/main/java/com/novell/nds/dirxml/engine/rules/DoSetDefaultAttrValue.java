/*
 * Adds default values for one attribute to an add event that has no values for it. It can also
 * write the same values back to the source through a modify operation. The constructor reads the
 * attribute name and the write-back flag, and requires value arguments. apply first checks that
 * the event is an add and still lacks values. It then builds an add-attr from the evaluated
 * arguments. When write-back is on, it appends deep copies of those values to a found-or-created
 * modify operation.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DoSetDefaultAttrValue extends Action
{
   // <do-set-default-attr-value name="dn">
   //      <arg-value type="string">
   //          <token-src-dn/>
   //      </arg-value>
   // </do-set-default-attr-value>

   /**
    * The name of the attribute.
    */
   private String name;

   /**
    * Read from the write-back attribute, defaulting to false; when true, apply also queues the new
    * values in a modify operation.
    */
   private boolean writeBack;

   /**
    * The arguments.
    */
   private Arg[] args;

   /**
    * Compiles an instance of this class from an element. 
    * 
    * @param e the element to compile
    * @param staticContext static context for the rule.
    * @throws VRDException If a valid instance can not be compiled. 
    */
   protected DoSetDefaultAttrValue(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
      this.name = RuleUtil.getAttrString(e, "name", null);
      this.writeBack = RuleUtil.getAttrBoolean(e, "write-back", false);
      this.args = Arg.getArgs(e, staticContext);
      // A missing or empty argument list fails compilation before any type check runs.
      if (this.args == null || this.args.length == 0)
      {
         throw new VRDException(
            9127,
            this.location, "arg-value");
      }
      // Every argument must be a value or a structured value; one argument of any other type
      // rejects the whole instruction.
      for (int i = 0; i < this.args.length; ++i)
      {
         switch (this.args[i].getType())
         {
            case Arg.TYPE_VALUE:
            case Arg.TYPE_STRUCTURED_VALUE:
               break;
            
            default:
               throw new VRDException(
                  9124,
                  this.args[i].location,
                  this.args[i].getTypeElementName(), e.getNodeName());
         }
      }
   }

   boolean apply(Element source, RuleDynamicContext dynamicContext)
   throws VRDException
   {
      // Only a non-namespaced element whose local name is add is accepted; any other operation
      // raises an error naming that element.
      if (source.getNamespaceURI() != null || !source.getLocalName().equals("add"))
      {
         throw new VRDException(
            9146,
            this.location, "do-set-default-attr-value",
            source.getNodeName());
      }   
      // If the event already carries any value for the attribute, no default is needed and the
      // event is left untouched.
      if (RuleUtil.getValues(source, this.name, 5) != null)
      {
         return false;
      }
      Document document = source.getOwnerDocument();
      Element addAttr = document.createElementNS(null, "add-attr");
      addAttr.setAttributeNS(null, "attr-name", this.name);
      // The evaluated nodes are kept so the write-back step can clone exactly what was added to
      // add-attr.
      Element[] children = new Element[this.args.length];
      for (int i = 0; i < this.args.length; ++i)
      {
         children[i] = (Element)this.args[i].evaluate(source, dynamicContext);
         addAttr.appendChild(children[i]);
      }
      RuleUtil.addAttr(source, addAttr);

      if (this.writeBack)
      {
         String sourceDN = source.getAttributeNS(null, "src-dn");
         String association = XdsUtil.getAssociationValue(source);
         String className = source.getAttributeNS(null, "class-name");

         Element modOp = RuleUtil.findOrCreateModOperation(
            source, association, sourceDN, className,
            RuleUtil.FOC_DIRECT_SRC);
         // A null result means no operation could be found or created, and it is reported as an
         // error with this action's display text.
         if (modOp == null)
         {
            throw new VRDException(9145, this.location, this.display);
         }
         XdsUtil.copyAttributeNS(source, null, "src-dn", modOp);
         XdsUtil.copyAttributeNS(source, null, "src-entry-id", modOp);

         // The event's src-entry-id is copied a second time, stored on the modify operation under
         // the name dest-entry-id.
         XdsUtil.copyAttributeNS(source, null, "src-entry-id", modOp, null, "dest-entry-id");

         //<modify-attr attr-name={name}>
         //    <add-value>
         //       {copies of the default values}
         Element addOp = document.createElementNS(null, "modify-attr");
         modOp.appendChild(addOp);
         addOp.setAttributeNS(null, "attr-name", this.name);
         Element addAttrValue = document.createElementNS(null, "add-value");
         addOp.appendChild(addAttrValue);
         for (int i = 0; i < this.args.length; ++i)
         {
            // Deep clones are required because a DOM node has only one parent; appending the
            // originals would move them out of add-attr.
            addAttrValue.appendChild(children[i].cloneNode(true));
         }

         return false;
      }
      return false;
   }
}
