/*
 * Sets one XML attribute to a computed string on every element selected by an XPath expression.
 * The constructor resolves a name prefix against the enclosing policy element. It compiles the
 * expression with this object as its variable binder and requires exactly one string argument.
 * apply stores the current dynamic context, evaluates the value once, and then sets the attribute
 * on each selected node. The context provider and variable methods let variable references in the
 * expression see that stored context during evaluation.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DOMEvaluator;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DoSetXMLAttr extends Action implements VariableBindings, RuleContextProvider
{
   protected String name;
   /**
    * Stays null unless the attribute name has a prefix.
    */
   protected String namespaceURI = null;
   protected String expressionString;
   protected DOMEvaluator expression;
   /**
    * Replaced on each apply and returned by getDynamicContext, so variable lookups resolve against
    * the call in progress; it is null before the first apply.
    */
   protected RuleDynamicContext currentDynamicContext;

   protected Arg argString = null;

   protected DoSetXMLAttr(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);

      this.expressionString = RuleUtil.getAttrString(e, "expression", null);
      this.name = RuleUtil.getAttrString(e, "name", null);

      Element policyElement = XdsUtil.getFirstAncestorElementByTagNameNS(e, null, "policy");

      int index;
      // For example, the name "x:y" gives index 1 and prefix "x", which is looked up among the
      // policy element's declarations; an unprefixed name keeps a null namespace.
      if ((index = this.name.indexOf(':')) != -1)
      {
         this.namespaceURI = RuleUtil.getNamespaceDecl(policyElement, this.name.substring(0, index));
      }

      try
      {
         // Passing this as the binder routes the expression's variable references through
         // getVariable.
         this.expression = new DOMEvaluator(
            this.expressionString, policyElement,
            staticContext.loader, this);
      }
      catch (IllegalArgumentException ex)
      {
         // A compile failure is reported together with the expression text and the cause.
         throw new VRDException(
            9130,
            this.location, this.expressionString, ex.toString());
      }

      Arg[] args = Arg.getArgs(e, staticContext);
      if (args == null || args.length == 0)
      {
         throw new VRDException(
            9127,
            this.location, "arg-string");
      }

      // Exactly one argument is allowed, and it must be a string.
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

   boolean apply(Element source, RuleDynamicContext dynamicContext)
   throws VRDException
   {
      // This must be set before the XPath is evaluated, because variables read the dynamic context
      // through this object.
      this.currentDynamicContext = dynamicContext;

      // The value is computed once, before selection, and every selected element receives the same
      // string.
      String value = this.argString.evaluate(source, dynamicContext).toString();

      try
      {
         NodeSet nodeSet = dynamicContext.evaluateXPath(this.expression, source).getNodeSetValue();
         Node node = nodeSet.first();

         while (node != null)
         {
            // A non-element node in the set aborts with an error; elements earlier in the set keep
            // the attribute already set on them.
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
               throw new VRDException(
                  9147,
                  this.location, this.display);
            }

            Element e = (Element)node;

            e.setAttributeNS(this.namespaceURI, this.name, value);

            DOMUtil.addNamespaceDecls(node);

            node = nodeSet.next();
         }
      }
      catch (XPathEvaluationException ex)
      {
         throw new VRDException(
            9131,
            this.location, this.display, ex.toString());
      }
      catch (DOMException ex)
      {
         // DOM errors raised by setAttributeNS, such as an invalid name, are wrapped into the
         // engine's exception.
         throw new VRDException(ex);
      }

      return false;
   }

   public RuleStaticContext getStaticContext()
   {
      return this.staticContext;
   }

   public RuleDynamicContext getDynamicContext()
   {
      return this.currentDynamicContext;
   }

   public Expression getVariable(ExpandedQName varName)
   {
      // Only variables with an empty namespace name are resolved; any namespaced variable yields
      // null.
      if (!varName.getNamespaceName().isEmpty())
      {
         return null;
      }
      return new XPathVariable(varName.getLocalPart(), this);
   }
}
