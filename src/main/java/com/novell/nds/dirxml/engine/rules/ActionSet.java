/*
 * Builds an ordered list of child actions from a rule element and runs them one after another. The
 * constructor walks the element's child elements and skips disabled ones. It maps each local name
 * to its action class and fails on namespaced or unknown names. apply traces each action with one
 * extra level of indentation and stops at the first action that returns true, passing that true
 * back to its own caller.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ActionSet extends Action implements RuleConstants
{
  /**
   * Children in document order, fixed once construction ends.
   */
  private Action[] actions;

  /**
   * Construction fails on the first bad child, so no set is built from a partly valid element.
   */
  ActionSet(Element elem, RuleStaticContext context)
    throws VRDException
  {
    super(elem,context);

    ArrayList list = new ArrayList();
    for(Node child = elem.getFirstChild();child != null;child = child.getNextSibling())
    {
      // Text, comments and other non-element children are ignored.
      if(child.getNodeType() != Node.ELEMENT_NODE) continue;
      Element child_elem = (Element)child;

      // A disabled child is dropped at load time, so it never runs and is never traced.
      if(RuleUtil.getAttrBoolean(child_elem,"disabled",false)) continue;

      Action child_action;
      // Child actions must be in no namespace, and a namespaced child raises the same error as an
      // unknown name.
      if(child.getNamespaceURI() != null)
      {
        throw new VRDException(9124,RuleUtil.getNodeLocation(child),
            child.getNodeName(),elem.getNodeName());
      }
      String child_name = child.getLocalName();
      // Each recognised local name maps to exactly one action class. Adding a new action means
      // adding a branch here, or loading raises the error below.
      if(child_name.equals("do-add-association"))
      {
        child_action = new DoAddAssociation(child_elem,context);
      }
      else if(child_name.equals("do-add-dest-attr-value"))
      {
        child_action = new DoAddDestAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-add-dest-object"))
      {
        child_action = new DoAddDestObject(child_elem,context);
      }
      else if(child_name.equals("do-add-src-attr-value"))
      {
        child_action = new DoAddSrcAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-add-src-object"))
      {
        child_action = new DoAddSrcObject(child_elem,context);
      }
      else if(child_name.equals("do-append-xml-element"))
      {
        child_action = new DoAppendXMLElement(child_elem,context);
      }
      else if(child_name.equals("do-append-xml-text"))
      {
        child_action = new DoAppendXMLText(child_elem,context);
      }
      else if(child_name.equals("do-break"))
      {
        child_action = new DoBreak(child_elem,context);
      }
      else if(child_name.equals("do-clear-dest-attr-value"))
      {
        child_action = new DoClearDestAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-clear-op-property"))
      {
        child_action = new DoClearOpProperty(child_elem,context);
      }
      else if(child_name.equals("do-clear-src-attr-value"))
      {
        child_action = new DoClearSrcAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-clone-op-attr"))
      {
        child_action = new DoCloneOpAttr(child_elem,context);
      }
      else if(child_name.equals("do-clone-xpath"))
      {
        child_action = new DoCloneXPath(child_elem,context);
      }
      else if(child_name.equals("do-delete-dest-object"))
      {
        child_action = new DoDeleteDestObject(child_elem,context);
      }
      else if(child_name.equals("do-delete-src-object"))
      {
        child_action = new DoDeleteSrcObject(child_elem,context);
      }
      else if(child_name.equals("do-find-matching-object"))
      {
        child_action = new DoFindMatchingObject(child_elem,context);
      }
      else if(child_name.equals("do-for-each"))
      {
        child_action = new DoForEach(child_elem,context);
      }
      else if(child_name.equals("do-generate-event"))
      {
        child_action = new DoGenerateEvent(child_elem,context);
      }
      else if(child_name.equals("do-move-dest-object"))
      {
        child_action = new DoMoveDestObject(child_elem,context);
      }
      else if(child_name.equals("do-move-src-object"))
      {
        child_action = new DoMoveSrcObject(child_elem,context);
      }
      else if(child_name.equals("do-reformat-op-attr"))
      {
        child_action = new DoReformatOpAttr(child_elem,context);
      }
      else if(child_name.equals("do-remove-association"))
      {
        child_action = new DoRemoveAssociation(child_elem,context);
      }
      else if(child_name.equals("do-remove-dest-attr-value"))
      {
        child_action = new DoRemoveDestAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-remove-src-attr-value"))
      {
        child_action = new DoRemoveSrcAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-rename-dest-object"))
      {
        child_action = new DoRenameDestObject(child_elem,context);
      }
      else if(child_name.equals("do-rename-op-attr"))
      {
        child_action = new DoRenameOpAttr(child_elem,context);
      }
      else if(child_name.equals("do-rename-src-object"))
      {
        child_action = new DoRenameSrcObject(child_elem,context);
      }
      else if(child_name.equals("do-send-email"))
      {
        child_action = new DoSendEmail(child_elem,context);
      }
      else if(child_name.equals("do-send-email-from-template"))
      {
        child_action = new DoSendEmailFromTemplate(child_elem,context);
      }
      else if(child_name.equals("do-set-default-attr-value"))
      {
        child_action = new DoSetDefaultAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-set-dest-attr-value"))
      {
        child_action = new DoSetDestAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-set-dest-password"))
      {
        child_action = new DoSetDestPassword(child_elem,context);
      }
      else if(child_name.equals("do-set-local-variable"))
      {
        child_action = new DoSetLocalVariable(child_elem,context);
      }
      else if(child_name.equals("do-set-op-association"))
      {
        child_action = new DoSetOpAssociation(child_elem,context);
      }
      else if(child_name.equals("do-set-op-class-name"))
      {
        child_action = new DoSetOpClassName(child_elem,context);
      }
      else if(child_name.equals("do-set-op-dest-dn"))
      {
        child_action = new DoSetOpDestDn(child_elem,context);
      }
      else if(child_name.equals("do-set-op-property"))
      {
        child_action = new DoSetOpProperty(child_elem,context);
      }
      else if(child_name.equals("do-set-op-src-dn"))
      {
        child_action = new DoSetOpSrcDn(child_elem,context);
      }
      else if(child_name.equals("do-set-op-template-dn"))
      {
        child_action = new DoSetOpTemplateDn(child_elem,context);
      }
      else if(child_name.equals("do-set-xml-attr"))
      {
        child_action = new DoSetXMLAttr(child_elem,context);
      }
      else if(child_name.equals("do-set-src-attr-value"))
      {
        child_action = new DoSetSrcAttrValue(child_elem,context);
      }
      else if(child_name.equals("do-set-src-password"))
      {
        child_action = new DoSetSrcPassword(child_elem,context);
      }
      else if(child_name.equals("do-status"))
      {
        child_action = new DoStatus(child_elem,context);
      }
      else if(child_name.equals("do-strip-op-attr"))
      {
        child_action = new DoStripOpAttr(child_elem,context);
      }
      else if(child_name.equals("do-strip-xpath"))
      {
        child_action = new DoStripXPath(child_elem,context);
      }
      else if(child_name.equals("do-trace-message"))
      {
        child_action = new DoTraceMessage(child_elem,context);
      }
      else if(child_name.equals("do-veto"))
      {
        child_action = new DoVeto(child_elem,context);
      }
      else if(child_name.equals("do-veto-if-op-attr-not-available"))
      {
        child_action = new DoVetoIfOpAttrNotAvailable(child_elem,context);
      }
      else
      {
        // Any name not listed above is rejected with the offending child's location and both
        // element names.
        throw new VRDException(9124,RuleUtil.getNodeLocation(child),
            child.getNodeName(),elem.getNodeName());
      }
      // Appending keeps document order, which is the order apply runs the actions in.
      list.add(child_action);
    }
    // The list is copied into a typed array for the loop in apply.
    actions = (Action[])list.toArray(new Action[list.size()]);
  }

  /**
   * Returns true as soon as any child returns true, so the remaining children are skipped. Returns
   * false when all children returned false, or when the set is empty.
   */
  boolean apply(Element elem, RuleDynamicContext context)
    throws VRDException
  {
    int num_actions = actions.length;
    for(int n = 0;n < num_actions;n++)
    {
      // Each action is announced before it runs, under its own display string.
      staticContext.tracer.trace(3,"rct_performing_action",
          messageSource,actions[n].display);
      // The indent pushed here is popped in the finally block, so trace depth stays balanced even
      // when a child throws.
      staticContext.tracer.pushIndent(1);
      try
      {
        // A nested set's true propagates upward through every enclosing set.
        if(actions[n].apply(elem,context)) return true;
      }
      finally
      {
        staticContext.tracer.popIndent();
      }
    }
    return false;
  }
}
