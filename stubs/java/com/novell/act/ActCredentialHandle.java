// Stand-in for the activation library (com.novell.act): the credentials installed on the server
// and the handle of an opened credential. The stand-in holds no installed credential and accepts
// none: every credential opened is refused as invalid (9106).
package com.novell.act;

public class ActCredentialHandle
{
	/** The answer of validate() for a credential the library accepts */
	public static final int VALID = 0;

	/** Invalid activation credential */
	private static final int INVALID_CREDENTIAL = 9106;

	/**
	 * Opens a credential from its raw bytes.
	 */
	public ActCredentialHandle(byte[] credential)
	{
	}

	/**
	 * @return the raw bytes of each credential installed on this server: none
	 */
	public static byte[][] getInstalledCredentials()
	{
		return new byte[0][];
	}

	/**
	 * @return VALID, or the error code of the refusal: always 9106
	 */
	public int validate()
	{
		return INVALID_CREDENTIAL;
	}

	/**
	 * @return the components of the credential once valid: none, as none is valid
	 */
	public String[] getComponents()
	{
		return new String[0];
	}
}
