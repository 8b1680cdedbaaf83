package com.novell.xsl.result;

import java.io.OutputStream;

/**
 * A result handler that writes the result tree as text to an output stream, as xsl:output
 * describes. Implementations also implement ResultHandler.
 */
public interface Serializer
{
	/**
	 * @return the output options, or null if none were set
	 */
	public SerializerOptions getOptions();

	/**
	 * Sets the output options; null means the defaults of the output method.
	 */
	public void setOptions(SerializerOptions options);

	/**
	 * @return the stream the result is written to
	 */
	public OutputStream getStream();

	/**
	 * Sets the stream the result is written to; it must be set before output starts.
	 */
	public void setStream(OutputStream stream);

	/**
	 * Turns off (true) or back on (false) the escaping of text, for disable-output-escaping.
	 */
	public void noTextEscaping(boolean noEscape);
}
