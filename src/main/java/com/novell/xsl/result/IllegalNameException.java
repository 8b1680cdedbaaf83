package com.novell.xsl.result;

/**
 * An exception thrown by a ResultHandler implementation when a parsing event
 * indicates that an object (i.e., Document or Element) being created has an
 * illegal name or unresolved namespace.
 */
public class IllegalNameException extends ResultException
{
}
