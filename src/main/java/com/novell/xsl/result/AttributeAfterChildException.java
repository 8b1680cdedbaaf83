package com.novell.xsl.result;

/**
 * An exception thrown by a ResultHandler implementation when a parsing event
 * indicates that an attribute is being associated with a node, but one or
 * more child nodes have alredy been appended to that node. In other words,
 * the XSLT transformation has tried to add an attribute to an element that
 * has already had children appended to it.
 */
public class AttributeAfterChildException extends ResultException
{
}
