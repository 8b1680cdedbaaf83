package com.novell.xml.xpath;

import org.w3c.dom.Node;

/**
 * A Step is a list of nodes returned by a location step
 * (axis::nodeName[predicate]...).  The Basis for the Step extracts the
 * nodes along the axis from the context node, and each predicate filters
 * the node list produced by the Basis or by the predicate before it.
 *
 * @see Basis
 * @see NodeSet
 */
public class Step
   {
   /**
    * Construct a step containing the initial list of nodes along the
    * step's axis.  The node set of a step with this constructor is
    * the same as the node set of the step's Basis.
    *
    * @param basis the basis for this step
    */
   public Step(Basis basis)
      {
      // With no predicates, list is set to the basis itself in setup.
      this.basis = basis;
      }
   
   /**
    * Construct a step containing the initial list of nodes along the
    * step's axis with a single predicate.  The node set of a step with
    * this constructor is the result of filtering a node set through
    * a single predicate.
    *
    * @param basis the basis for this step
    * @param predicate a predicate filter for this step
    */
   public Step(Basis basis, Predicate predicate)
      {
      this.basis = basis;
      predicates = new Predicate[1];
      predicates[0] = predicate;
      }
   
   /**
    * Construct a step containing the initial list of nodes along the
    * step's axis and filter the node set through the array of predicates.
    * The node set of a step with this constructor is the result of filtering
    * a node set through each predicate in turn.
    *
    * @param basis the basis for this step
    * @param predicates an array of predicate filters for this step
    */
   public Step(Basis basis, Predicate[] predicates)
      {
      this.basis = basis;
      // The array is stored as given, not copied, so later changes to it affect this step.
      this.predicates = predicates;
      }
   
   /**
    * Construct a Step from another step with an additional predicate.
    *
    * @param step the step from which to construct this step
    * @param predicate the additional predicate for this step
    */
   public Step(Step step, Predicate predicate)
      {
      // The basis object is shared with the source step, not copied.
      this.basis = step.basis;
      
      if (step.predicates != null)
         {
         // For example, a source step with 2 predicates gives a new array of 3, ending with the
         // added predicate.
         predicates = new Predicate[step.predicates.length + 1];
         int i;
         for (i = 0; i < step.predicates.length; ++i)
            predicates[i] = step.predicates[i];
         predicates[i] = predicate;
         }
      else
         {
         predicates = new Predicate[1];
         predicates[0] = predicate;
         }
      }
   
   /**
    * Prepare the Step for evaluation by initializing its start nodes from
    * the context node in the context.
    *
    * @param contextNode the context node for this step
    * @param context the context for the evaluation
    */
   public void setup(Node contextNode, ExpressionContext context)
      {
      // Save the expression context, so that we can go cleanup when we're done
      this.context = context;
      // The basis must be set up before it is installed as the first predicate's context node list
      // below.
      basis.setup(contextNode, context);
      
      // If we're a filtered node set, we need to arrange for the
      // predicate context nodes.  The first predicate uses the Basis of
      // this step as its context node list, and each subsequent one
      // uses the predicate that precedes it.  The state of the context
      // is pushed first and restored in done().
      if (predicates != null && predicates.length > 0)
         {
         context.pushState();
         context.setContextNodeList(basis);
         predicates[0].setup(context);
         for (int i = 1; i < predicates.length; ++i)
            {
            // Each later predicate gets its own ExpressionContext whose node list is the previous
            // predicate, so nodes flow through the chain in order.
            ExpressionContext predicateContext =
               new ExpressionContext(context);
            predicateContext.setContextNodeList(predicates[i-1]);
            predicates[i].setup(predicateContext);
            }
         // Reading from the last predicate pulls nodes through every predicate before it.
         list = predicates[predicates.length-1];
         }
      else
         list = basis;
      }
   
   /**
    * Cleanup the per-evaluation information in the Step.
    */
   public void done()
      {
      // Pops only when setup pushed, that is with a context and at least one predicate; done()
      // without setup pops nothing.
      if (context != null && predicates != null && predicates.length > 0)
         context.popState();
      
      if (predicates != null && predicates.length > 0)
         {
         for (int i = 0; i < predicates.length; ++i)
            predicates[i].done();
         }
      
      list = null;
      context = null;
      // The basis is released last, after the predicates that read from it.
      basis.done();
      }
   
   /**
    * Get the first node from the step.
    *
    * @return the first node, if any, on this step.
    * @see ContextNodeList
    */
   public Node first() throws XPathEvaluationException
      {
      // The list is null if setup has not been called or done has
      // cleaned up our state, in which case we do not have a node list.
      if (list == null)
         return null;
      else
         return list.first();
      }
   
   /**
    * Get the next node from the step.
    *
    * @return the next node, if any, on this step.
    * @see ContextNodeList
    */
   public Node next() throws XPathEvaluationException
      {
      // The list is null if setup has not been called or done has
      // cleaned up our state, in which case we do not have a node list.
      if (list == null)
         return null;
      else
         return list.next();
      }
   
   /**
    * Return a string representation of the step.
    * A step is formatted as its basis followed by zero or more predicates.
    *
    * @return a String containing a usable representation of the step
    * @see #basis
    * @see #predicates
    */
   public String toString()
      {
      // For example, a basis followed by two predicates prints as the basis text followed by both
      // predicate texts, with no separators.
      String result = basis.toString();
      if (predicates != null)
         {
         for (int i = 0; i < predicates.length; ++i)
            result += predicates[i].toString();
         }
      return result;
      }

   // Private instance variables
   
   private Basis basis;
   private Predicate[] predicates = null;
   private ExpressionContext context;
   private ContextNodeList list;
   }
