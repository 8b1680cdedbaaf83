/*
 * Compile-time build constants; the stamp becomes each source product element's build value.
 */
package com.novell.nds.dirxml.driver.vrtest;

class Build
{
	final static boolean DEBUG = true;
	final static String STAMP = "20030127_0314";
}
