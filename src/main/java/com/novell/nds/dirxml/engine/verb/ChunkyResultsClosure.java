/*
 * Declares an empty package-private class with no members.
 */
package com.novell.nds.dirxml.engine.verb;

class ChunkyResultsClosure
{
}
