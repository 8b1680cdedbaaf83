/*
 * Stands for a variable by holding its expanded name and the expression bound to it. Evaluation,
 * constancy, result type and reset registration are all delegated to that bound expression, while
 * the name is used only to print the reference.
 */
package com.novell.xml.xpath;

import com.novell.xml.util.ExpandedQName;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A reference to a variable.
 */
public class VariableReference implements Expression
   {
   public VariableReference(ExpandedQName name, Expression variable)
      {
      this.name = name;
      this.variable = variable;
      }
      
   public String toString()
      {
      // Prints as "$" followed by the qualified name, for example $p:total.
      return new StringBuffer().append("$").append(name.getQName()).toString();
      }
      
   public ExpressionValue evaluate(Node contextNode,
                                   ExpressionContext context)
                       throws XPathEvaluationException
      {
      return variable.evaluate(contextNode, context);
      }
      
   public boolean isConstant()
      {
      return variable.isConstant();
      }

   public Class getResultType()
      {
      return variable.getResultType();
      }

   public void dump(PrintWriter writer, int depth)
      {
      // One tab per depth level, then the "$name" text on its own line.
      for (int i = 0; i < depth; i++)
         writer.print("\t");

      writer.println(toString());
      }

   public void registerForReset(XPathResetRegistrar registrar)
      {
      variable.registerForReset(registrar);
      }
      
   private ExpandedQName name;
   private Expression variable;
   }
