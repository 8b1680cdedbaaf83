package com.novell.xml.xpath;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A string expression value.  Comparison through the Comparable
 * interface is supported.
 *
 * @see BooleanValue
 * @see NodeSet
 * @see NumberValue
 */
public class StringValue implements ExpressionValue, Expression, Comparable
   {
   /**
    * Default constructor.  Creates an empty string value.
    */
   public StringValue()
      {
      value = new String("");
      }

   /**
    * Creates a string expression value from a String object.
    * @param value input value for this expression.
    */
   public StringValue(String value)
      {
      this.value = value;
      }

   public String toString()
      {
      return getStringValue();
      }

   public ExpressionValue evaluate(Node contextNode, ExpressionContext context) 
      {
      return this;
      } 

   // String values are of course constant
   public boolean isConstant() 
      {
      return true;
      }

   public Class getResultType()
      {
      return getArgType();
      }

   public void registerForReset(XPathResetRegistrar registrar)
      {
      }

   public void dump(PrintWriter writer, int depth)
      {
      XPathUtil.dump(this, writer, depth);
      }

   // static data member
   private static final Class argType = XPathUtil.doGetClass("com.novell.xml.xpath.StringValue");
      
   public static Class getArgType()
      {
      return argType;
      }

   public int getValueType()
      {
      return STRING;
      }
      
   /**
    * Values that are not ExpressionValues are converted with toString, so a null src throws
    * NullPointerException.
    */
   public void castFrom(Object src) throws XPathConversionException
      {
      if (src instanceof ExpressionValue)
         value = ((ExpressionValue)src).getStringValue();
      else
         value = src.toString();
      }

   public boolean getBooleanValue() throws XPathConversionException
      {
      // True exactly when the string is non-empty; "false" is true and "" is false.
      return value.length() > 0;
      }
      
   public double getNumberValue() throws XPathConversionException
      {
      return NumberValue.convertToNumber(value);
      }
	
   public String getStringValue()
      {
      return value;
      }
      
   public NodeSet getNodeSetValue()  throws XPathConversionException
      {
      // A string can never be converted to a node set, so this always throws.
      throw new XPathConversionException(XPathConversionException.TO_NODE_SET);
      }

   public Object getNativeValue()
      {
      return value;
      }
      
   /**
    * Write the value, in double quotes, to the writer.
    */
   public void dump(PrintWriter writer)
      {
      writer.println("\"" + value + "\"");
      }

   /**
    * Returns the hashcode of the underlying value.
    * @return The hashcode of the underlying value.
    */
   public int hashCode()
      {
      // Uses the String hash, so a StringValue and a String with the same characters hash alike,
      // matching equals.
      return value.hashCode();
      }

   /**
    * Determines if two string values are equivalent
    */
   public boolean equals(Object obj)
      {
      // A plain String with the same characters also counts as equal, but only when it is the
      // argument of this method.
      if (obj instanceof StringValue)
         return value.equals(((StringValue) obj).value);
      else if (obj instanceof java.lang.String)
         return value.equals(((String) obj));
      else
         return false;
      }

   /**
    * Compare two strings for the implementation
    * of the Comparable interface.
    */
   public int compareTo(Object obj)
      {
      // Any other argument is cast to String, so a different type throws ClassCastException.
      if (obj instanceof StringValue)
         return value.compareTo(((StringValue) obj).value);
      else
         return value.compareTo((String) obj);
      }

   // Instance data
   private String value;
   }
