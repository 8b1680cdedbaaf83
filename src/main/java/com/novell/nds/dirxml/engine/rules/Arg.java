package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathConversionException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An argument of an action or token: one arg-* element, compiled. Its type code tells the callers
 * what evaluate returns:
 * 0 arg-actions (an ActionSet), 1 arg-association, 3 arg-dn, 6 arg-string (Strings),
 * 4 arg-match-attr (a value element, or null when it has none), 5 arg-node-set (a NodeSet),
 * 7 arg-value and 8 arg-value of type structured (a new value element), 10 arg-object (the single
 * token's result as it is). Type 2 is arg-component, which occurs only inside a structured
 * arg-value.
 */
class Arg implements RuleConstants
{
  static final int TYPE_ACTIONS          = 0;
  static final int TYPE_ASSOCIATION      = 1;
  static final int TYPE_COMPONENT        = 2;
  static final int TYPE_DN               = 3;
  static final int TYPE_MATCH_ATTR       = 4;
  static final int TYPE_NODE_SET         = 5;
  static final int TYPE_STRING           = 6;
  static final int TYPE_VALUE            = 7;
  static final int TYPE_STRUCTURED_VALUE = 8;
  /**
   * Code 9 is skipped. TYPE_TABLE holds null there, so no element name matches it.
   */
  static final int TYPE_OBJECT           = 10;

  /**
   * Element name by type code; code 9 is unused.
   */
  static final String[] TYPE_TABLE = {
    "arg-actions",        // TYPE_ACTIONS
    "arg-association",    // TYPE_ASSOCIATION
    "arg-component",      // TYPE_COMPONENT
    "arg-dn",             // TYPE_DN
    "arg-match-attr",     // TYPE_MATCH_ATTR
    "arg-node-set",       // TYPE_NODE_SET
    "arg-string",         // TYPE_STRING
    "arg-value",          // TYPE_VALUE
    "arg-value",          // TYPE_STRUCTURED_VALUE
    null,
    "arg-object"          // TYPE_OBJECT
  };

  /**
   * The value types of an arg-value, written to the type attribute of the value it makes.
   */
  static final String[] VALUE_TYPE_TABLE = {
    "string", "teleNumber", "int", "state", "counter", "dn", "interval", "octet", "time",
    "structured"
  };

  /**
   * The source location used in error messages.
   */
  String location;

  private RuleStaticContext staticContext;
  private String display;
  private int type;
  private String name;
  private String valueType = null;

  /** Tokens of a string, DN, association, node-set, object, simple value or component. */
  private Token[] tokens = null;
  /** Components of a structured value. */
  private Arg[] components = null;
  /** The optional value of a match attribute. */
  private Arg value = null;
  /** The actions of an arg-actions. */
  private ActionSet actions = null;

  /**
   * Takes the token children of an element (a token such as token-lower-case) as one string
   * argument.
   */
  Arg(Element tokenHolder, RuleStaticContext context)
    throws VRDException
  {
    // A token's own children are read as one arg-string.
    this(tokenHolder,TYPE_STRING,context);
  }

  private Arg(Element elem, int type, RuleStaticContext context)
    throws VRDException
  {
    staticContext = context;
    this.type = type;
    location = RuleUtil.getNodeLocation(elem);
    display = displayString.getTokenString(elem);
    // Empty when the attribute is absent. It is read again for match attributes and components
    // below.
    name = elem.getAttributeNS(null,"name");

    switch(type)
    {
      case TYPE_ACTIONS:
      {
        actions = new ActionSet(elem,context);
        break;
      }
      case TYPE_MATCH_ATTR:
      {
        name = RuleUtil.getAttrString(elem,"name",null);
        Arg[] args = getArgs(elem,context);
        for(int i = 0;i < args.length;i++)
        {
          // A match attribute takes at most one value, simple or structured. Any other argument
          // gives 9124, and a second value gives 9126.
          if((args[i].type != TYPE_VALUE) && (args[i].type != TYPE_STRUCTURED_VALUE))
          {
            throw new VRDException(9124,args[i].location,args[i].getTypeElementName(),
                elem.getNodeName());
          }
          if(value != null)
          {
            throw new VRDException(9126,args[i].location,args[i].getTypeElementName());
          }
          value = args[i];
        }
        break;
      }
      case TYPE_STRUCTURED_VALUE:
      {
        valueType = "structured";
        Arg[] args = getArgs(elem,context);
        for(int i = 0;i < args.length;i++)
        {
          if(args[i].type != TYPE_COMPONENT)
          {
            throw new VRDException(9124,args[i].location,args[i].getTypeElementName(),
                elem.getNodeName());
          }
        }
        // A structured value needs at least one component, otherwise 9127.
        if(args.length == 0)
        {
          throw new VRDException(9127,location,"arg-component");
        }
        components = args;
        break;
      }
      case TYPE_COMPONENT:
      {
        name = RuleUtil.getAttrString(elem,"name",null);
        tokens = createTokens(elem,false,context);
        break;
      }
      case TYPE_VALUE:
      {
        // Index 0 ("string") is passed as the default for the type attribute.
        valueType = VALUE_TYPE_TABLE[RuleUtil.getAttrIndex(elem,"type",0,VALUE_TYPE_TABLE)];
        tokens = createTokens(elem,false,context);
        break;
      }
      default:
      {
        // Only node-set arguments compile their tokens in node-set context.
        tokens = createTokens(elem,type == TYPE_NODE_SET,context);
        break;
      }
    }
  }

  /**
   * Compiles the arg-* children of an action or token, in document order; an empty array when it
   * has none. Any other child element gives error 9124.
   */
  static Arg[] getArgs(Element elem, RuleStaticContext context)
    throws VRDException
  {
    ArrayList list = new ArrayList();
    for(Node child = elem.getFirstChild();child != null;child = child.getNextSibling())
    {
      if(child.getNodeType() != Node.ELEMENT_NODE) continue;
      Element child_elem = (Element)child;
      int child_type = -1;
      // Only elements with no namespace can be arguments.
      if(child.getNamespaceURI() == null)
      {
        String child_name = child.getLocalName();
        for(int i = 0;i < TYPE_TABLE.length;i++)
        {
          // arg-value first matches index 7, so a structured one is given its own code below.
          if(child_name.equals(TYPE_TABLE[i]))
          {
            child_type = i;
            break;
          }
        }
        // A structured value has its own type code.
        if((child_type == TYPE_VALUE) &&
            child_elem.getAttributeNS(null,"type").equals("structured"))
        {
          child_type = TYPE_STRUCTURED_VALUE;
        }
      }
      // Namespaced elements and unknown names both give 9124.
      if(child_type == -1)
      {
        throw new VRDException(9124,RuleUtil.getNodeLocation(child),
            child.getNodeName(),elem.getNodeName());
      }
      list.add(new Arg(child_elem,child_type,context));
    }
    return (Arg[])list.toArray(new Arg[list.size()]);
  }

  /**
   * Compiles the token children of an element; non-blank text among them gives error 9141.
   */
  private static Token[] createTokens(Element elem, boolean nodesetContext,
      RuleStaticContext context)
    throws VRDException
  {
    ArrayList list = new ArrayList();
    for(Node child = elem.getFirstChild();child != null;child = child.getNextSibling())
    {
      if(child.getNodeType() == Node.ELEMENT_NODE)
      {
        list.add(Token.createToken((Element)child,context,nodesetContext));
      }
      else if(((child.getNodeType() == Node.TEXT_NODE) ||
          (child.getNodeType() == Node.CDATA_SECTION_NODE)) &&
          (child.getNodeValue().trim().length() > 0))
      {
        throw new VRDException(9141,RuleUtil.getNodeLocation(elem),
            child.getNodeValue(),elem.getNodeName());
      }
    }
    return (Token[])list.toArray(new Token[list.size()]);
  }

  int getType()
  {
    return type;
  }

  /**
   * The element name of this argument, for error messages.
   */
  String getTypeElementName()
  {
    // Both value types map to arg-value.
    return TYPE_TABLE[type];
  }

  /**
   * The name attribute; empty when absent.
   */
  String getName()
  {
    return name;
  }

  /**
   * Evaluates the argument for the current operation; see the class comment for the result of
   * each type.
   */
  Object evaluate(Element context, RuleDynamicContext dynamicContext)
    throws VRDException
  {
    switch(type)
    {
      case TYPE_ACTIONS:
      {
        return actions;
      }
      case TYPE_MATCH_ATTR:
      {
        // With no value child the result is null, not an empty value.
        return (value == null) ? null : value.evaluate(context,dynamicContext);
      }
      case TYPE_NODE_SET:
      {
        return evaluateNodeSet(context,dynamicContext);
      }
      case TYPE_OBJECT:
      {
        // A single token's result is kept as it is; several are joined as a string.
        if(tokens.length == 1)
        {
          return tokens[0].expand(context,dynamicContext);
        }
        return evaluateString(context,dynamicContext);
      }
      case TYPE_VALUE:
      case TYPE_STRUCTURED_VALUE:
      {
        return evaluateValue(context,dynamicContext);
      }
      default:
      {
        return evaluateString(context,dynamicContext);
      }
    }
  }

  /**
   * Joins the string forms of the token results.
   */
  private String evaluateString(Element context, RuleDynamicContext dynamicContext)
    throws VRDException
  {
    StringBuffer sb = new StringBuffer();
    for(int i = 0;i < tokens.length;i++)
    {
      sb.append(toString(tokens[i].expand(context,dynamicContext)));
    }
    String result = sb.toString();
    // The trace level is checked first, so the message is built only when it will be shown.
    if(staticContext.tracer.getLevel() >= 4)
    {
      // Values evaluated while a password is being set are not shown.
      if(dynamicContext.sensitive > 0)
      {
        staticContext.tracer.trace(4,"rct_arg_value_hidden",messageSource,display);
      }
      else
      {
        staticContext.tracer.trace(4,"rct_arg_value",messageSource,display,result);
      }
    }
    return result;
  }

  /**
   * Collects the token results into one node set; a string result becomes a text node in the
   * sandbox, an empty string adds nothing.
   */
  private NodeSet evaluateNodeSet(Element context, RuleDynamicContext dynamicContext)
    throws VRDException
  {
    NodeSet result = new NodeSet();
    for(int i = 0;i < tokens.length;i++)
    {
      Object o = tokens[i].expand(context,dynamicContext);
      try
      {
        // XPath node sets are merged, single nodes are added, and anything else is turned into
        // text.
        if((o instanceof ExpressionValue) &&
            (((ExpressionValue)o).getValueType() == ExpressionValue.NODE_SET))
        {
          result.union(((ExpressionValue)o).getNodeSetValue());
        }
        else if(o instanceof Node)
        {
          result.add((Node)o);
        }
        else
        {
          String s = toString(o);
          if(s.length() != 0)
          {
            // Text nodes are made in the sandbox, not in the operation's document.
            result.add(RuleUtil.createSandboxTextNode(s,dynamicContext));
          }
        }
      }
      catch(XPathConversionException x)
      {
        // 9131 when a token result cannot be read as a node set.
        throw new VRDException(9131,location,display,x.toString());
      }
    }
    return result;
  }

  /**
   * Makes a value element, in the document of the operation, of the arg-value's type.
   */
  private Element evaluateValue(Element context, RuleDynamicContext dynamicContext)
    throws VRDException
  {
    Document doc = context.getOwnerDocument();
    // The new element is not attached; the caller decides where it goes.
    Element valueElem = doc.createElementNS(null,"value");
    valueElem.setAttributeNS(null,"type",valueType);
    if(components != null)
    {
      for(int i = 0;i < components.length;i++)
      {
        Element compElem = doc.createElementNS(null,"component");
        compElem.setAttributeNS(null,"name",components[i].name);
        // Each component is its own string of tokens, named by its name attribute.
        XdsUtil.setNodeText(compElem,components[i].evaluateString(context,dynamicContext));
        valueElem.appendChild(compElem);
      }
    }
    else
    {
      XdsUtil.setNodeText(valueElem,evaluateString(context,dynamicContext));
    }
    return valueElem;
  }

  /**
   * String form of a token result: a node set gives the text of all its nodes, a node its text,
   * an XPath result its string value.
   */
  private String toString(Object o)
    throws VRDException
  {
    if(o instanceof String)
    {
      return (String)o;
    }
    if(o instanceof Node)
    {
      return XdsUtil.getNodeText((Node)o);
    }
    if(o instanceof ExpressionValue)
    {
      ExpressionValue v = (ExpressionValue)o;
      if(v.getValueType() != ExpressionValue.NODE_SET)
      {
        return v.getStringValue();
      }
      NodeSet nodes;
      try
      {
        nodes = v.getNodeSetValue();
      }
      catch(XPathConversionException x)
      {
        throw new VRDException(9131,location,display,x.toString());
      }
      // A copy is walked, so the cursor of a node set held in a variable is left alone.
      nodes = new NodeSet(nodes);
      StringBuffer sb = new StringBuffer();
      for(Node n = nodes.first();n != null;n = nodes.next())
      {
        sb.append(XdsUtil.getNodeText(n));
      }
      return sb.toString();
    }
    // Null becomes the empty string; other objects give their toString().
    return (o == null) ? "" : o.toString();
  }
}
