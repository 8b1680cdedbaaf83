/*
 * Source-side password action; the parent's apply detects this class and targets the source entry.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class DoSetSrcPassword extends DoSetDestPassword
{
   protected DoSetSrcPassword(
      Element e,
      RuleStaticContext staticContext) throws VRDException
   {
      super(e, staticContext);
   }
}
