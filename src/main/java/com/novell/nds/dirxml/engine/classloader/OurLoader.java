/*
 * Creates one DriverClassLoader when the class initializes, and getLoader returns that shared
 * instance.
 */
package com.novell.nds.dirxml.engine.classloader;

public abstract class OurLoader
{

	public static DriverClassLoader getLoader()
	{
		return loader;
	}

	/**
	 * Its constructor scans the class path and the base directory's jar and zip files.
	 */
	private static DriverClassLoader loader = new DriverClassLoader();

}
