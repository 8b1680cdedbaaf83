/*
 * Represents a "user" parameter element whose content is plain text. During parsing, passText
 * accumulates text pieces into the text field. extractText returns that text through
 * Lib.TextParent_text, and appendText adds new text through a Lib helper. Its ParamElement answers
 * are fixed: no display name, not content-sensitive, not a password reference.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSUserElement extends ElementImpl implements ParamElement
{
    private String text;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    XDSUserElement(Element userElement,
                   DocumentImpl xdsDoc)
        throws XDSParseException
    {
        super(userElement, xdsDoc);

        init();
        parseChildNodes();
    }

    XDSUserElement(DocumentImpl xdsDoc,
                   Element parentElement)
    {
        super(xdsDoc, parentElement, "user"); // Internally create
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        // Starts empty rather than null so passText can concatenate directly.
        text = "";
    }

    //---------------------------------------------------------------------
    // ParamElement
    //---------------------------------------------------------------------

    public String getDisplayName()
    {
        return null;
    }

    public boolean isContentSensitive()
    {
        return false;
    }

    public boolean isPasswordRef()
    {
        return false;
    }

    public boolean hasContent()
    {
        return Lib.ParamElement_hasContent(this);
    }

    protected void passText(String text)
        throws XDSParseException
    {
        // Each call appends in arrival order, e.g. pieces "jo" then "e" give "joe".
        this.text = this.text + text;
    }

    public String extractText()
    {
        return Lib.TextParent_text(this, text);
    }

    public void appendText(String text)
    {
        Lib.TextParent_appendText(this, text);
    }
}
