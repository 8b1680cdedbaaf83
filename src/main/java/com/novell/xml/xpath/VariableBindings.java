package com.novell.xml.xpath;

import com.novell.xml.util.ExpandedQName;

/**
 * An interface called into by an expression when it needs to resolve a
 * variable reference.
 */
public interface VariableBindings
   {
   /**
    * Given a qualified variable name, this method must return the
    * expression for the variable.
    *
    * @param name an expanded name for the variable to resolve
    * @return an expression containing the variable's value, or null
    */
   public Expression getVariable(ExpandedQName name);
   }
