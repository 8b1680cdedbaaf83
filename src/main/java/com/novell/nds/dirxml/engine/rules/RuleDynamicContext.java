package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.driver.XdsCommandProcessor;
import com.novell.nds.dirxml.driver.XdsQueryProcessor;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.VRDExceptionListener;
import com.novell.xml.dom.DOMEvaluator;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.XPathEvaluationException;

import java.util.Map;

import novell.jclient.JCContext;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * State of one run of a policy chain over a document: the query and command processors of both
 * sides, the directory context, and the working state the rules share while they run.
 */
public class RuleDynamicContext
{
  /** The query processors as given, for the engine. */
  public com.novell.nds.dirxml.engine.XdsQueryProcessor srcQueryProcessor0;
  public com.novell.nds.dirxml.engine.XdsQueryProcessor destQueryProcessor0;

  /**
   * Wrappers of the given processors for the rules and stylesheets: traced, and reporting errors
   * to the current exceptionListener. Null where no processor was given.
   */
  public XdsQueryProcessor srcQueryProcessor;
  public XdsQueryProcessor destQueryProcessor;
  public XdsCommandProcessor srcCommandProcessor;
  public XdsCommandProcessor destCommandProcessor;

  /** Directory context; null outside the engine. */
  public JCContext context;

  /** Local variables of the node being processed. */
  public Map localVariables = null;

  /** Fragment the node being processed is moved into while the rules run. */
  public DocumentFragment sandBoxFragment = null;

  /** Set to make added commands direct (output channel). */
  public boolean forceDirect = false;

  /** Above 0 while sensitive values (passwords) are evaluated: their values are not traced. */
  public int sensitive = 0;

  /** DN components of the src-dn not matched by the last if-src-dn; -1 when unset. */
  public int unmatchedSrcDnComponentCount = -1;

  /** Receives the errors of queries and commands while set (by an XSLT policy). */
  public VRDExceptionListener exceptionListener = null;

  /**
   * A null processor leaves its wrapper null; the command processors are kept only in their
   * wrappers.
   */
  public RuleDynamicContext(com.novell.nds.dirxml.engine.XdsQueryProcessor srcQueryProcessor,
      com.novell.nds.dirxml.engine.XdsQueryProcessor destQueryProcessor,
      com.novell.nds.dirxml.engine.XdsCommandProcessor srcCommandProcessor,
      com.novell.nds.dirxml.engine.XdsCommandProcessor destCommandProcessor,
      JCContext context)
  {
    // The wrappers get a listener that forwards to whatever exceptionListener is set when an
    // error occurs, since the XSLT policy sets it only while it runs.
    VRDExceptionListener forwarder = new VRDExceptionListener()
    {
      public void exceptionNotify(VRDException e)
      {
        // Read once into a local so the field being cleared between the check and the call cannot
        // cause a null dereference.
        VRDExceptionListener listener = exceptionListener;
        // While no listener is set, errors passed to this forwarder go no further.
        if(listener != null)
        {
          listener.exceptionNotify(e);
        }
      }
    };
    // The raw query processors are kept as given, null included.
    this.srcQueryProcessor0 = srcQueryProcessor;
    this.destQueryProcessor0 = destQueryProcessor;
    if(srcQueryProcessor != null)
    {
      this.srcQueryProcessor = new XdsQueryProcessor(srcQueryProcessor,forwarder);
    }
    if(destQueryProcessor != null)
    {
      this.destQueryProcessor = new XdsQueryProcessor(destQueryProcessor,forwarder);
    }
    if(srcCommandProcessor != null)
    {
      this.srcCommandProcessor = new XdsCommandProcessor(srcCommandProcessor,forwarder);
    }
    if(destCommandProcessor != null)
    {
      this.destCommandProcessor = new XdsCommandProcessor(destCommandProcessor,forwarder);
    }
    this.context = context;
  }

  /**
   * Evaluates an XPath expression; the document order of the sandbox is brought up to date first,
   * since the rules change it between evaluations.
   */
  public ExpressionValue evaluateXPath(DOMEvaluator evaluator, Node contextNode)
    throws XPathEvaluationException
  {
    RuleUtil.updateSandboxDocumentOrder(this);
    return evaluator.evaluate(contextNode);
  }
}
