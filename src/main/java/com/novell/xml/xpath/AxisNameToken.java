/*
 * Token for an XPath axis name, holding a numeric id from 1 to 13 that maps to and from the axis
 * name string through the BINDER table. Both constructors reject unknown axes by throwing Error,
 * so a built token holds a valid id. Lookup by name scans the table; lookup by id indexes it
 * directly.
 */
package com.novell.xml.xpath;

public class AxisNameToken extends Token
{

  /**
   * One of the constants below, never NOT_AXIS once constructed.
   */
  private int id;

  public static final int NOT_AXIS = 0;
  public static final int ANCESTOR = 1;
  public static final int ANCESTOR_OR_SELF = 2;
  public static final int ATTRIBUTE = 3;
  public static final int CHILD = 4;
  public static final int DESCENDANT = 5;
  public static final int DESCENDANT_OR_SELF = 6;
  public static final int FOLLOWING = 7;
  public static final int FOLLOWING_SIBLING = 8;
  public static final int NAMESPACE = 9;
  public static final int PARENT = 10;
  public static final int PRECEDING = 11;
  public static final int PRECEDING_SIBLING = 12;
  public static final int SELF = 13;

  /**
   * Equals both the highest id and the length of BINDER; the range checks and the lookup loop
   * depend on that.
   */
  private static final int AXIS_COUNT = 13;

  public static final String ANCESTOR_STRING = "ancestor";
  public static final String ANCESTOR_OR_SELF_STRING = "ancestor-or-self";
  public static final String ATTRIBUTE_STRING = "attribute";
  public static final String CHILD_STRING = "child";
  public static final String DESCENDANT_STRING = "descendant";
  public static final String DESCENDANT_OR_SELF_STRING = "descendant-or-self";
  public static final String FOLLOWING_STRING = "following";
  public static final String FOLLOWING_SIBLING_STRING = "following-sibling";
  public static final String NAMESPACE_STRING = "namespace";
  public static final String PARENT_STRING = "parent";
  public static final String PRECEDING_STRING = "preceding";
  public static final String PRECEDING_SIBLING_STRING = "preceding-sibling";
  public static final String SELF_STRING = "self";

  public AxisNameToken(int id_)
  {
    super(AXIS_NAME);
    // Accepts only 1 to AXIS_COUNT; 0 (NOT_AXIS) and anything above 13 throw.
    if ((id_ > 0) && (id_ <= AXIS_COUNT))
    {
      id = id_;
    }
    else
    {
      throw new Error("AxisNameToken: Invalid Axis name id in constructor");
    }
  }

  public AxisNameToken(String axisName)
  {
    super(AXIS_NAME);
    id = getAxisIdentifier(axisName);

    if (id == NOT_AXIS)
    {
      throw new Error("AxisNameToken: Invalid Axis name string in constructor");
    }
  }

  /**
   * Takes a Token, so it overloads rather than overrides Object.equals; ids are compared only
   * after super.equals accepts the token.
   */
  public boolean equals(Token token)
  {
    if (super.equals(token))
    {
      if (this.getId() == ((AxisNameToken) token).getId())
        return true;
    }
    return false;
  }

  /**
   * Relies on BINDER being sorted alphabetically: the scan stops once an entry's first letter is
   * greater than the text's. E.g. "parent" passes the entries starting a through n and matches at
   * index 9, returning 10; "bogus" stops at "child" and returns NOT_AXIS.
   */
  public static int getAxisIdentifier(String text)
  {
    char first = text.charAt(0);

    for (int i = 0; i < AXIS_COUNT; i++)
    {
      char result = BINDER[i].text.charAt(0);

      if (first < result)
      {
        break;
      }
      else if ((first == result) && (text.equals(BINDER[i].text)))
        return BINDER[i].id;
    }
    return NOT_AXIS;
  }

  /**
   * Indexes BINDER by id - 1, so the table must also stay in id order; ids out of range give "".
   */
  public static String getAxisName(int id_)
  {
    if ((id_ > 0) && (id_ <= AXIS_COUNT))
    {
      return BINDER[id_ - 1].text;
    }
    else
      return "";
  }

  public int getId()
  {
    return id;
  }

  public String toString()
  {
    // E.g. a token with id 4 prints the base text followed by "{child}".
    return super.toString() + "{" + getAxisName(getId()) + "}";
  }

  /**
   * Kept in both alphabetical and id order, since the ids follow the alphabet; getAxisIdentifier
   * needs the first order and getAxisName the second.
   */
  private static final Binder[] BINDER = {
  
      new Binder(AxisNameToken.ANCESTOR, AxisNameToken.ANCESTOR_STRING),
      new Binder(AxisNameToken.ANCESTOR_OR_SELF, AxisNameToken.ANCESTOR_OR_SELF_STRING),
      new Binder(AxisNameToken.ATTRIBUTE, AxisNameToken.ATTRIBUTE_STRING),
      new Binder(AxisNameToken.CHILD, AxisNameToken.CHILD_STRING),
      new Binder(AxisNameToken.DESCENDANT, AxisNameToken.DESCENDANT_STRING),
      new Binder(AxisNameToken.DESCENDANT_OR_SELF, AxisNameToken.DESCENDANT_OR_SELF_STRING),
      new Binder(AxisNameToken.FOLLOWING, AxisNameToken.FOLLOWING_STRING),
      new Binder(AxisNameToken.FOLLOWING_SIBLING, AxisNameToken.FOLLOWING_SIBLING_STRING),
      new Binder(AxisNameToken.NAMESPACE, AxisNameToken.NAMESPACE_STRING),
      new Binder(AxisNameToken.PARENT, AxisNameToken.PARENT_STRING),
      new Binder(AxisNameToken.PRECEDING, AxisNameToken.PRECEDING_STRING),
      new Binder(AxisNameToken.PRECEDING_SIBLING, AxisNameToken.PRECEDING_SIBLING_STRING),
      new Binder(AxisNameToken.SELF, AxisNameToken.SELF_STRING) };

}
