/*
 * Builds the message text for a missing parameter value, naming the parameter and its position.
 */
package com.novell.nds.dirxml.driver.xds.util;

abstract class Errors
{
	static String noParamValue(String paramName, int position)
	{
		if (XDSUtil.isValue(paramName))
		{
			return "No value was passed for parameter '" + paramName + "' @ position " + position + ".";
		}
		return "No value was passed for parameter '" + paramName + "' @ position " + position + ".";
	}
}
