package com.novell.xml.util;

import java.io.IOException;
import java.util.Collection;

/**
 * Writes a document as XML text, with the output options of xsl:output.
 */
public interface XmlWriter {

    /**
     * Writes the whole document to the output.
     */
    public void write() throws IOException;

    public void flush() throws IOException;

    public boolean getWriteDeclaration();

    public void setWriteDeclaration(boolean writeDeclaration);

    public String getEncoding();

    public void setEncoding(String encoding);

    public boolean getIndent();

    public void setIndent(boolean indent);

    public boolean getStandalone();

    public void setStandalone(boolean standalone);

    public String getDoctypePublic();

    public void setDoctypePublic(String doctypePublic);

    public String getDoctypeSystem();

    public void setDoctypeSystem(String doctypeSystem);

    public boolean getDisableTextEscaping();

    public void setDisableTextEscaping(boolean disableTextEscaping);

    public Collection getCdataSectionElements();

    public void setCdataSectionElements(Collection cdataSectionElements);
}
