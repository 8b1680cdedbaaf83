/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.novell.xml.dom;

class NamedNodeMapImplClosure
{
}
