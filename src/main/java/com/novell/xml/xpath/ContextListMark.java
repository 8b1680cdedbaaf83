/*
 * Opaque marker for a saved list position; the lists here cast it back to their own mark class in
 * returnToMark.
 */
package com.novell.xml.xpath;

public interface ContextListMark
{
}
