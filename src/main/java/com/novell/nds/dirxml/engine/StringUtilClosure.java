/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.novell.nds.dirxml.engine;

class StringUtilClosure {
}
