/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.novell.xml.xpath;

class FunctionCallClosure
{
}
