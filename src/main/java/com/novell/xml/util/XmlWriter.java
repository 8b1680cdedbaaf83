package com.novell.xml.util;

import java.io.IOException;

/**
 * Writes a document as XML text, with the output options of xsl:output.
 */
public interface XmlWriter {

    /**
     * Writes the whole document to the output.
     */
    public void write() throws IOException;

    public void setIndent(boolean indent);
}
