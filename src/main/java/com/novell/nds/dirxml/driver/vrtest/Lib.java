package com.novell.nds.dirxml.driver.vrtest;

/**
 * Static checks shared by the classes of this driver.
 */
final class Lib
{
	private Lib()
	{
	}

	/**
	 * Throws IllegalArgumentException when a required parameter is null.
	 */
	static void CheckParam(
					Object	param,
					String	paramName)
	{
		if (param == null)
		{
			// The message names the parameter, so the failing argument can be told apart.
			throw new IllegalArgumentException(Errors.nullParam(paramName));
		}
	}
}
