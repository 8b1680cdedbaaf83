/*
 * Constants naming the processor and giving its version as text and numbers.
 */
package com.novell.xsl;

public interface Version
{
	static final String NAME = "Novell XSLT Processor";
	static final String STRING = "2.00.10";
	static final int MAJOR = 2;
	static final int MINOR = 0;
	static final int BUILD = 10;
}
