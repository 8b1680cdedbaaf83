package com.novell.nds.dirxml.engine.rules;

/**
 * Gives XPath variables access to the contexts of the rule that evaluates them.
 */
public interface RuleContextProvider
{
  /**
   * Context the rule was compiled with.
   */
  public RuleStaticContext getStaticContext();

  /**
   * State of the current run.
   */
  public RuleDynamicContext getDynamicContext();
}
