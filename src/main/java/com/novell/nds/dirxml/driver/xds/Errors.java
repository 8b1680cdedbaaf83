/*
 * Builds the message texts for malformed initialization documents and misused parameters. Fixed
 * messages are constants. The methods splice element, attribute or parameter names and values into
 * templates with a StringBuffer. The one throw here is MisplacedElement's RuntimeException for a
 * position below 1.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Iterator;
import java.util.List;

abstract class Errors	{

	static final String BROKEN_IF_ELSE = "Broken IF-ELSE statement.";
	static final String BROKEN_XPATH = "Broken XPATH expression.";

	static final String EMPTY_OR_MALFORMED = "Document is either empty or malformed.";

	static final String DUPLICATE_PARAM = "Initialization document contains one or more parameters with the same tag name.  Parameter tag names must be unique.";

	static final String UNSUPPORTED_CONTEXT = "Unsupported context.";


	/**
	 * For example, DuplicateParam("a", "b") gives "Element <a> contains more than one <b> element.
	 * Parameter tag names must be unique."
	 */
	static String DuplicateParam(String parentTag, String childTag)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Element <");
		buffer.append(parentTag);
		buffer.append("> contains more than one <");
		buffer.append(childTag);
		buffer.append("> element.  Parameter tag names must be unique.");
		return buffer.toString();
	}


	static String IllegalText(String tagName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Element <");
		buffer.append(tagName);
		buffer.append("> has illegal child text node.");
		return buffer.toString();
	}


	static String IllegalNode(String tagName, String description)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Element <");
		buffer.append(tagName);
		buffer.append("> has illegal child node '");
		buffer.append(description);
		buffer.append(".");
		return buffer.toString();
	}


	/**
	 * For example, IllegalElement("p", "q") gives "Element <p> has illegal child element <q>."
	 */
	static String IllegalElement(String parentTagName, String illegalTagName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Element <");
		buffer.append(parentTagName);
		buffer.append("> has illegal child element <");
		buffer.append(illegalTagName);
		buffer.append(">.");
		return buffer.toString();
	}


	static String MisplacedElement(String parentTagName, String childTagName, int position)
	{
		String suffix = null;

		// Every position above 3 takes "th", so 11 gives "11th". Positions 1, 2 and 3 give "1st",
		// "2nd" and "3rd". Zero or a negative position throws a RuntimeException carrying a
		// ParamOutOfRange message.
		if (position > 3)	{
			suffix = "th";
		} else if (position == 1)	{
			suffix = "st";
		} else if (position == 2)	{
			suffix = "nd";
		} else if (position == 3)	{
			suffix = "rd";
		} else	{
			throw new RuntimeException(Errors.ParamOutOfRange("position", String.valueOf(position)));
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("Misplaced child element.  Element <");
		buffer.append(childTagName);
		buffer.append("> must be the ");
		buffer.append(position);
		buffer.append(suffix);
		buffer.append(" child element of element <");
		buffer.append(parentTagName);
		buffer.append(">.");
		return buffer.toString();
	}


	static String WrongContext(String requiredContext)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Method invoked out-of-context.  Required context:  ");
		buffer.append(requiredContext);
		buffer.append(".");
		return buffer.toString();
	}


	/**
	 * For example, a required version "X" gives "Method requires document DTD version X or later."
	 */
	static String WrongDTDVersion(String requiredVersion)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Method requires document DTD version ");
		buffer.append(requiredVersion);
		buffer.append(" or later.");
		return buffer.toString();
	}


	static String BadBooleanType(String bool)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Unsupported boolean type '");
		buffer.append(bool);
		buffer.append("'.");
		return buffer.toString();
	}


	static String BadValueType(String type)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Unsupported value type '");
		buffer.append(type);
		buffer.append("'.");
		return buffer.toString();
	}


	static String NoText(String tagName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Element <");
		buffer.append(tagName);
		buffer.append("> missing required text node.");
		return buffer.toString();
	}


	static String UnsupportedType(String type)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Unsuported type '");
		buffer.append(type);
		buffer.append("'.");
		return buffer.toString();
	}


	static String NoElement(String tagName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Missing required element <");
		buffer.append(tagName);
		buffer.append(">.");
		return buffer.toString();
	}


	/**
	 * For example, TooManyElement("p", "q") gives "Element <p> contains too many <q> elements."
	 */
	static String TooManyElement(String parent, String tagName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Element <");
		buffer.append(parent);
		buffer.append("> contains too many <");
		buffer.append(tagName);
		buffer.append("> elements.");
		return buffer.toString();
	}


	static String DuplicateElement(String tagName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Element <");
		buffer.append(tagName);
		buffer.append("> multiply defined.");
		return buffer.toString();
	}


	static String NoChildElements(String tagName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Element <");
		buffer.append(tagName);
		buffer.append("> missing required child element.");
		return buffer.toString();
	}


	static String NoAttributeValue(String attribute)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Attribute '");
		buffer.append(attribute);
		buffer.append("' missing required value.");
		return buffer.toString();
	}


	/**
	 * The attribute name is placed first and the rejected value second, each in single quotes.
	 */
	static String BadAttributeValue(String attribute, String value)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Attribute '");
		buffer.append(attribute);
		buffer.append("' has an illegal value '");
		buffer.append(value);
		buffer.append("'.");
		return buffer.toString();
	}


	static String NoAttribute(String attribute)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Missing required attribute '");
		buffer.append(attribute);
		buffer.append("'.");
		return buffer.toString();
	}


	static String NoParamValue(String paramName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("No value passed for parameter '");
		buffer.append(paramName);
		buffer.append("'.");
		return buffer.toString();
	}


	static String NoParam(String paramName)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Missing required parameter element <");
		buffer.append(paramName);
		buffer.append(">.");
		return buffer.toString();
	}


	/**
	 * The value is quoted before the parameter name, so ParamOutOfRange("position", "0") reads
	 * "Out-of-range value '0' for parameter 'position'."
	 */
	static String ParamOutOfRange(String paramName, String value)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Out-of-range value '");
		buffer.append(value);
		buffer.append("' for parameter '");
		buffer.append(paramName);
		buffer.append("'.");
		return buffer.toString();
	}


	static String ReqTypeStructured()
	{
		return "A value element must have a 'type' attribute value of 'structured' to contain 'component' child elements.";
	}


	static String ReqTypeDN()
	{
		return "A value element must have a 'type' attribute value of 'dn' to have an 'association-ref' attribute value.";
	}


    static String ParamConstraintTypeMismatch(List types, Parameter p)
	{
		// Returns an empty string instead of a partial message when there is no type or no
		// parameter to report.
		if (types == null || types.isEmpty() || p == null){
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("Data type mismatch.  Constraints of type");

		// With more than one type, "type" becomes "types" and each name is quoted and joined by ",
		// ", giving "types 'X', 'Y'". A single type gives "type 'X'".
		if (types.size() > 1){
			buffer.append("s ");

			boolean first = true;
			for (Iterator i = types.iterator(); i.hasNext(); ) {
				// Each list entry must be a DataType, or the cast throws ClassCastException.
				DataType t = (DataType) i.next();
				if(first){
					first = false;
				}
				else{
					buffer.append(", ");
				}

				buffer.append("'");
				buffer.append(t);
				buffer.append("'");
			}

		}
		else{
			buffer.append(" '");
			buffer.append(types.get(0));
			buffer.append("'");
		}

		buffer.append(" cannot be applied to parameters of type '");
		// The target type is read from the parameter itself.
		buffer.append(p.getType());
		buffer.append("'.");

		buffer.append(".");
		return buffer.toString();
	}
}
