/*
 * Parses a rule condition element into an operator, a negation flag, a comparison mode and a
 * prepared value. The value can be a string, a compiled pattern, a Double, a byte array, a
 * structured attribute value or an XPath evaluator. evaluateCondition compares that value against
 * values from two subclass hooks, primary first and secondary second, and stops at the first
 * match. It then applies negation and traces the outcome. During evaluation the current dynamic
 * context is kept in a field, so XPath variable lookups through getVariable and getDynamicContext
 * can see it.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.io.Base64InputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.xml.dom.DOMEvaluator;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathEvaluationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Abstract base class for all conditions.
 *
 */
abstract class Condition implements RuleConstants,VariableBindings,RuleContextProvider
{
  /**
   * Operator codes equal the OP_TABLE index divided by two.
   */
  static final int OP_ASSOCIATED          = 0;
  static final int OP_AVAILABLE           = 1;
  static final int OP_CHANGING            = 2;
  static final int OP_CHANGING_FROM       = 3;
  static final int OP_CHANGING_TO         = 4;
  static final int OP_EQUAL               = 5;
  static final int OP_IN_CONTAINER        = 6;
  static final int OP_IN_SUBTREE          = 7;
  static final int OP_TRUE                = 8;

  /**
   * Each operator occupies an even slot followed by its negated form, so halving an index yields
   * the operator and its low bit yields negation.
   */
  static final String[] OP_TABLE = {
    "associated",            // OP_ASSOCIATED
    "not-associated",        // OP_ASSOCIATED, negated
    "available",             // OP_AVAILABLE
    "not-available",         // OP_AVAILABLE, negated
    "changing",              // OP_CHANGING
    "not-changing",          // OP_CHANGING, negated
    "changing-from",         // OP_CHANGING_FROM
    "not-changing-from",     // OP_CHANGING_FROM, negated
    "changing-to",           // OP_CHANGING_TO
    "not-changing-to",       // OP_CHANGING_TO, negated
    "equal",                 // OP_EQUAL
    "not-equal",             // OP_EQUAL, negated
    "in-container",          // OP_IN_CONTAINER
    "not-in-container",      // OP_IN_CONTAINER, negated
    "in-subtree",            // OP_IN_SUBTREE
    "not-in-subtree",        // OP_IN_SUBTREE, negated
    "true",                  // OP_TRUE
    "not-true"               // OP_TRUE, negated
  };

  /**
   * Mode codes equal their index in MODE_TABLE.
   */
  static final int MODE_CASE       = 0;
  static final int MODE_NOCASE     = 1;
  static final int MODE_REGEX      = 2;
  static final int MODE_SRC_DN     = 3;
  static final int MODE_DEST_DN    = 4;
  static final int MODE_NUMERIC    = 5;
  static final int MODE_OCTET      = 6;
  static final int MODE_STRUCTURED = 7;

  static final String[] MODE_TABLE = {
    "case",       // MODE_CASE
    "nocase",     // MODE_NOCASE
    "regex",      // MODE_REGEX
    "src-dn",     // MODE_SRC_DN
    "dest-dn",    // MODE_DEST_DN
    "numeric",    // MODE_NUMERIC
    "octet",      // MODE_OCTET
    "structured"  // MODE_STRUCTURED
  };

  protected RuleStaticContext staticContext;

  protected String location;
  protected String display;

  protected int op;
  protected int mode;
  protected boolean not;
  protected String name = null;
  /**
   * The type depends on op and mode. It is a String for case, nocase and DN modes, a Pattern for
   * regex, a Double for numeric and a byte array for octet. For structured it is a
   * DSEAttributeValue, and for op true it is a DOMEvaluator.
   */
  protected Object value;

  /**
   * Set only while evaluateCondition runs, and null at other times.
   */
  protected RuleDynamicContext currentDynamicContext = null;

  Condition(Element elem, RuleStaticContext context)
    throws VRDException
  {
    staticContext = context;

    location = RuleUtil.getNodeLocation(elem);

    // Readable version of the conditional clause
    display = new StringBuffer("(").append(displayString.getConditionString(
        elem)).append(")").toString();

    // Odd table indices are the negated forms
    op = RuleUtil.getAttrIndex(elem,"op",-1,OP_TABLE);
    // For example, "not-changing-from" is index 7, so not becomes true and op becomes 3,
    // OP_CHANGING_FROM.
    not = ((op & 1) == 1);
    op = op / 2;

    // The default mode depends on the subclass. It is src-dn or dest-dn for the DN conditions,
    // case for operation and association conditions, and nocase for all others.
    int default_mode = MODE_NOCASE;
    if(this instanceof IfSrcDn)
    {
      default_mode = MODE_SRC_DN;
    }
    else if(this instanceof IfDestDn)
    {
      default_mode = MODE_DEST_DN;
    }
    else if((this instanceof IfOperation) || (this instanceof IfAssociation))
    {
      default_mode = MODE_CASE;
    }

    // Only equal, changing-from and changing-to read a mode attribute. Every other operator uses
    // the subclass default.
    switch(op)
    {
      case OP_EQUAL:
      case OP_CHANGING_FROM:
      case OP_CHANGING_TO:
      {
        mode = RuleUtil.getAttrIndex(elem,"mode",default_mode,MODE_TABLE);
        break;
      }
      default:
      {
        mode = default_mode;
        break;
      }
    }

    name = elem.getAttributeNS(null,"name");

    // Operators that only test presence must have neither non-blank text nor child elements.
    switch(op)
    {
      case OP_AVAILABLE:
      case OP_ASSOCIATED:
      case OP_CHANGING:
      {
        String unexpected_text = XdsUtil.getNodeText(elem);
        if(unexpected_text.trim().length() > 0)
        {
          throw new VRDException(9141,RuleUtil.getNodeLocation(elem),
              XdsUtil.getNodeText(elem),elem.getNodeName());
        }
        Element unexpected_elem = XdsUtil.getFirstChildElement(elem);
        if(unexpected_elem != null)
        {
          throw new VRDException(9124,
              RuleUtil.getNodeLocation(unexpected_elem),
              unexpected_elem.getNodeName(),elem.getNodeName());
        }
        break;
      }
      // The element's text is prepared once here according to the mode, so that evaluation only
      // compares.
      case OP_EQUAL:
      case OP_IN_CONTAINER:
      case OP_CHANGING_FROM:
      case OP_CHANGING_TO:
      case OP_IN_SUBTREE:
      {
        String value_text = XdsUtil.getNodeText(elem);
        switch(mode)
        {
          case MODE_CASE:
          case MODE_NOCASE:
          case MODE_SRC_DN:
          case MODE_DEST_DN:
          {
            value = value_text;
            break;
          }
          // Matching is case-insensitive with Unicode case folding, and dot also matches line
          // breaks. A bad pattern fails when the policy loads, not when it runs.
          case MODE_REGEX:
          {
            try
            {
              value = Pattern.compile(value_text,
                  Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
            }
            catch(PatternSyntaxException x)
            {
              throw new VRDException(9129,RuleUtil.getNodeLocation(elem),
                  value_text,x.toString());
            }
            break;
          }
          case MODE_NUMERIC:
          {
            try
            {
              // A non-numeric literal fails at load with its text and the parse error.
              value = Double.valueOf(value_text);
            }
            catch(NumberFormatException x)
            {
              throw new VRDException(9142,RuleUtil.getNodeLocation(elem),
                  value_text,x.toString());
            }
            break;
          }
          case MODE_OCTET:
          {
            try
            {
              // The literal is base64 text and is kept as raw bytes.
              value = Base64InputStream.decode(value_text);
            }
            catch(IOException x)
            {
              throw new VRDException(9143,RuleUtil.getNodeLocation(elem),
                  value_text,x.toString());
            }
            break;
          }
          // Component children are copied under a new value element of type structured, which is
          // then parsed into an attribute value.
          case MODE_STRUCTURED:
          {
            Document value_doc = DocumentFactory.newDocument();
            Element value_elem = value_doc.createElementNS(null,"value");
            value_elem.setAttributeNS(null,"type","structured");

            // Syntax is guessed from the first component name
            int syntax = 0;
            for(Node child = elem.getFirstChild();child != null;child = child.getNextSibling())
            {
              // Whitespace-only text and non-text nodes reach this branch. Elements are checked
              // and all other node kinds are skipped. Any non-blank text raises an error.
              if((!(child instanceof Text)) ||
                  (child.getNodeValue().trim().length() == 0))
              {
                if(child.getNodeType() == Node.ELEMENT_NODE)
                {
                  if(child.getNamespaceURI() != null)
                  {
                    throw new VRDException(9124,
                        RuleUtil.getNodeLocation(child),child.getNodeName(),
                        elem.getNodeName());
                  }
                  // Only component elements with no child elements are accepted.
                  if(!child.getLocalName().equals("component"))
                  {
                    throw new VRDException(9124,
                        RuleUtil.getNodeLocation(child),child.getNodeName(),
                        elem.getNodeName());
                  }
                  Element unexpected_elem2 = XdsUtil.getFirstChildElement((Element)child);
                  if(unexpected_elem2 != null)
                  {
                    throw new VRDException(9124,
                        RuleUtil.getNodeLocation(unexpected_elem2),
                        unexpected_elem2.getNodeName(),child.getNodeName());
                  }
                  XdsUtil.graftSubtree(value_elem,child);
                  String component_name =
                    RuleUtil.getAttrString((Element)child,"name",null);
                  // The syntax comes from the first component name that yields a nonzero guess.
                  // Later components do not change it.
                  if(syntax == 0)
                  {
                    syntax =
                      RuleUtil.guessStructuredSyntaxFromComponentName(component_name);
                  }
                }
              }
              else
              {
                throw new VRDException(9141,
                    RuleUtil.getNodeLocation(elem),XdsUtil.getNodeText(elem),
                    elem.getNodeName());
              }
            }
            value = DSEAttributeValueFactory.createValue(syntax,name);
            ((DSEAttributeValue)value).fromXML(value_elem);
            break;
          }
        }
        break;
      }
      // The XPath expression is compiled against the nearest policy ancestor. This condition
      // serves as its variable bindings, so variables resolve through getVariable.
      case OP_TRUE:
      {
        String value_text = XdsUtil.getNodeText(elem);
        try
        {
          value = new DOMEvaluator(value_text,
              XdsUtil.getFirstAncestorElementByTagNameNS(elem,null,"policy"),
              staticContext.loader,this);
        }
        catch(IllegalArgumentException x)
        {
          throw new VRDException(9130,RuleUtil.getNodeLocation(elem),
              value_text,x.toString());
        }
        break;
      }
    }
  }

  /**
   * Leaves op, mode and not at their zero defaults and leaves value null, for subclasses that set
   * up their own state.
   */
  Condition(RuleStaticContext context)
    throws VRDException
  {
    staticContext = context;
  }

  /**
   * Runs at most two passes, over primary values and then secondary values. It stops as soon as
   * one value matches and applies negation only after both passes.
   */
  boolean evaluateCondition(Element elem, RuleDynamicContext context)
    throws VRDException
  {
    boolean result = false;
    currentDynamicContext = context;
    for(int i = 0;(!result) && (i < 2);i++)
    {
      Object[] values;
      if(i==0)
        values = getPrimaryValues(elem,context);
      else
        values = getSecondaryValues(elem,context);

      // A null array means this pass has nothing to test. An empty array also leaves result false.
      if(values == null) continue;
      for(int m = 0;(!result) && (m < values.length);m++)
      {
        try
        {
          switch(op)
          {
            case OP_AVAILABLE:
            case OP_ASSOCIATED:
            case OP_CHANGING:
            {
              // For presence operators, any value at all is a match.
              result = true;
              break;
            }
            case OP_EQUAL:
            case OP_CHANGING_FROM:
            case OP_CHANGING_TO:
            {
              String s = null;
              // Structured values are compared as elements, so no text is extracted for them.
              if(mode != MODE_STRUCTURED)
              {
                if(values[m] instanceof Node)
                {
                  s = XdsUtil.getNodeText((Node)values[m]);
                }
                else
                {
                  s = values[m].toString();
                }
              }
              switch(mode)
              {
                case MODE_CASE:
                {
                  // value is the literal, so a null s simply fails to match.
                  result= ((String)value).equals(s);
                  break;
                }
                case MODE_NOCASE:
                {
                  result = ((String)value).equalsIgnoreCase(s);
                  break;
                }
                case MODE_REGEX:
                {
                  result = ((Pattern)value).matcher(s).matches();
                  break;
                }
                case MODE_SRC_DN:
                case MODE_DEST_DN:
                {
                  // Both DNs are parsed with the delimiters of the side the mode names before
                  // their scopes are compared.
                  char[] delims = (mode == MODE_SRC_DN) ?
                    staticContext.srcDelims : staticContext.destDelims;
                  XdsDN dn1 = RuleUtil.parseDN(s,delims);
                  XdsDN dn2 = RuleUtil.parseDN((String)value,delims);
                  result = dn1.checkScope(dn2,2);
                  break;
                }
                case MODE_NUMERIC:
                {
                  // The comparison is numeric, not textual. For example, a literal "1" matches
                  // "1.0" because both parse to 1.0. Double.equals also treats NaN as equal to NaN
                  // and 0.0 as different from -0.0.
                  Double d = Double.valueOf(s);
                  result = d.equals(value);
                  break;
                }
                case MODE_OCTET:
                {
                  // The incoming value is base64 text, decoded and compared byte by byte.
                  byte[] b = Base64InputStream.decode(s);
                  result = Arrays.equals((byte[])value,b);
                  break;
                }
                case MODE_STRUCTURED:
                {
                  result = ((DSEAttributeValue)value).equals((Element)values[m]);
                  break;
                }
              }
              break;
            }
            // The same scope check serves both operators and differs only in the scope argument: 1
            // for in-container, 0 for in-subtree.
            case OP_IN_CONTAINER:
            case OP_IN_SUBTREE:
            {
              // Every mode except src-dn parses with the destination delimiters.
              char[] delims = (mode == MODE_SRC_DN) ?
                staticContext.srcDelims : staticContext.destDelims;
              XdsDN rulesdn = RuleUtil.parseDN(values[m].toString(),delims);
              XdsDN valuedn = RuleUtil.parseDN((String)value,delims);
              result = rulesdn.checkScope(valuedn,
                  (op == OP_IN_CONTAINER) ? 1 : 0);

              // No match for an untrusted non-NDS driver where the
              // compared DN has a tree name but the condition's DN
              // does not: compare again as if the condition's DN
              // had a tree name.
              if (!result &&
                   this instanceof IfSrcDn &&
                   !staticContext.fromNDS &&
                   staticContext.driver != null &&
                   !staticContext.driver.isTrustedDriver() &&
                   !valuedn.hasTreeName() &&
                   rulesdn.hasTreeName()) {

                // valuedn is parsed afresh for each value, so marking it here does not carry over
                // to the next value.
                valuedn.setHasTreeName(true);
                result = rulesdn.checkScope(valuedn,
                    (op == OP_IN_CONTAINER) ? 1 : 0);
              }

              // Record how many source DN components were not
              // consumed by the match.
              if(result && (this instanceof IfSrcDn))
              {
                // For example, a source DN with 4 components and no tree name counts as 5. A
                // condition DN with 2 components and no tree name counts as 3. That leaves 2
                // unmatched components.
                context.unmatchedSrcDnComponentCount =
                  (rulesdn.getComponentCount() +
                   (rulesdn.hasTreeName() ? 0 : 1)) -
                  (valuedn.getComponentCount() +
                   (valuedn.hasTreeName() ? 0 : 1));
              }
              break;
            }
            case OP_TRUE:
            {
              result = context.evaluateXPath((DOMEvaluator)value,
                  (Node)values[m]).getBooleanValue();
              break;
            }
          }
        }
        catch(XPathEvaluationException x)
        {
            // XPath failures stop the rule with the condition's location and display text, rather
            // than being treated as a non-match.
            throw new VRDException(9131,location,display,x.toString());
        }
        catch(Throwable e)
        {
            // A value that cannot be compared does not match
        }
      }
    }
    // Negation comes last, so a negated operator is true when no value matched, including when
    // there were no values at all.
    if(not) result = !result;
    staticContext.tracer.trace(3,
        result ? "rct_condition_true" : "rct_condition_false",
            messageSource,display);
    // Clearing the context on the normal return means lookups made outside an evaluation see no
    // dynamic context.
    currentDynamicContext = null;
    return result;
  }

  /**
   * Subclasses override this hook to supply the values to test. The default of null skips the
   * pass.
   */
  Object[] getPrimaryValues(Element elem, RuleDynamicContext context)
    throws VRDException
  {
    return null;
  }

  /**
   * This is the second pass, consulted only when no primary value matched.
   */
  Object[] getSecondaryValues(Element elem, RuleDynamicContext context)
    throws VRDException
  {
    return null;
  }

  @Override
  public RuleStaticContext getStaticContext() {
    return staticContext;
  }

  @Override
  public RuleDynamicContext getDynamicContext() {
    return currentDynamicContext;
  }

  @Override
  public Expression getVariable(ExpandedQName name)
  {
    // Only variables without a namespace are resolved. Any namespaced name yields null.
    if(!name.getNamespaceName().isEmpty())
    {
        return null;
    }
    else
    {
        // The variable object is given this condition, which exposes the static context and the
        // dynamic context current at evaluation time.
        return new XPathVariable(name.getLocalPart(), this);
    }
  }
}
