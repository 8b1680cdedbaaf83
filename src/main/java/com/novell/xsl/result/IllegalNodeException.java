package com.novell.xsl.result;

/**
 * An exception thrown by a ResultHandler implementation when a parsing event 
 * has caused the generation of an illegal Document object model node.
 */
public class IllegalNodeException extends ResultException
{
}
