/*
 * Immutable pair of an integer id and its text.
 */
package com.novell.xml.xpath;

class Binder
{
	public Binder(final int the_id, final String the_text)
	{
		id   = the_id;
		text = the_text;
	}

	final public int    id;
	final public String text;
}
