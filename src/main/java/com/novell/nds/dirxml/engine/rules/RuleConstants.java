package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.util.LocalizedMessageSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Constants shared by the rule classes: the message source of their trace messages, the formatter
 * that shows rule elements in traces and errors, and the value tables of the "when" and "scope"
 * attributes.
 */
interface RuleConstants
{
  /**
   * Trace messages of the rule classes (keys "rct_*").
   */
  LocalizedMessageSource messageSource =
    new LocalizedMessageSource("com.novell.nds.dirxml.engine.rules.RuleConstants");

  /**
   * Formats conditions, actions and tokens as one readable line.
   */
  Display displayString = new Display();

  /**
   * Values of an action's "when" attribute: 0 auto (the action decides), 1 after the current
   * operation, 2 before it, 3 direct (executed at once, on its own).
   */
  String[] WHEN_TABLE = {
    "auto",
    "after",
    "before",
    "direct"
  };

  /**
   * Values of a query's "scope" attribute; index 2 queries the base entry only.
   */
  String[] SCOPE_TABLE = {
    "subtree",
    "subordinates",
    "entry"
  };

  /**
   * One-line forms of rule elements, for example
   * <code>if-op-attr 'Surname' available</code>,
   * <code>do-rename-op-attr(src-name="Surname", dest-name="sn")</code> and
   * <code>token-lower-case(token-op-attr(name="Surname"))</code>.
   */
  class Display
  {
    /**
     * Condition: element name, the quoted name attribute, the operator, a mode other than the
     * default, and the operand text.
     */
    String getConditionString(Element elem)
    {
      StringBuffer sb = new StringBuffer(elem.getNodeName());
      String name = elem.getAttributeNS(null,"name");
      if(name.length() != 0)
      {
        sb.append(" '").append(name).append('\'');
      }
      String op = elem.getAttributeNS(null,"op");
      if(op.length() != 0)
      {
        sb.append(' ').append(op);
      }
      String mode = elem.getAttributeNS(null,"mode");
      if(mode.length() != 0)
      {
        // The mode follows the operator directly, e.g. op "equal" and mode "nocase" give
        // "equal(nocase)".
        sb.append('(').append(mode).append(')');
      }
      Element[] comps = XdsUtil.getChildElementsByTagNameNS(elem,null,"component");
      // Operands with component children are formatted by makeTraceValue; plain operands use the
      // element's text.
      String value = (comps.length > 0) ? RuleUtil.makeTraceValue(elem) : XdsUtil.getNodeText(elem);
      // Whitespace-only operands are left out, but a kept value is shown untrimmed.
      if(value.trim().length() != 0)
      {
        sb.append(" \"").append(value).append('"');
      }
      return sb.toString();
    }

    /**
     * Action: element name, then its attributes and its arguments in parentheses.
     */
    String getActionString(Element elem)
    {
      return getElementString(elem);
    }

    /**
     * Token: element name, then its attributes and nested tokens in parentheses; token-text gives
     * its quoted text.
     */
    String getTokenString(Element elem)
    {
      return getElementString(elem);
    }

    private String getElementString(Element elem)
    {
      String elemName = elem.getNodeName();
      // token-text shows only its quoted text, so its attributes and children never appear.
      if(elemName.equals("token-text"))
      {
        return "\"" + XdsUtil.getNodeText(elem) + "\"";
      }
      StringBuffer sb = new StringBuffer(elemName);
      int count = 0;
      NamedNodeMap attrs = elem.getAttributes();
      for(int i = 0;(attrs != null) && (i < attrs.getLength());i++)
      {
        Attr attr = (Attr)attrs.item(i);
        String attrName = attr.getNodeName();
        // Namespace declarations and the disabled flag are left out of the display.
        if(attrName.startsWith("xmlns") || attrName.equals("disabled"))
        {
          continue;
        }
        // count spans both loops, so attributes and child elements share one comma-separated list
        // opened by the first entry.
        sb.append((count++ == 0) ? "(" : ", ");
        sb.append(attrName).append("=\"").append(attr.getNodeValue()).append('"');
      }
      for(Node child = elem.getFirstChild();child != null;child = child.getNextSibling())
      {
        if(child.getNodeType() != Node.ELEMENT_NODE)
        {
          continue;
        }
        sb.append((count++ == 0) ? "(" : ", ");
        // Children recurse, so a token-text child appears as just its quoted text.
        sb.append(getElementString((Element)child));
      }
      // An element with no shown attributes and no element children prints as its bare name.
      if(count > 0)
      {
        sb.append(')');
      }
      return sb.toString();
    }
  }
}
