package com.novell.xml.dom;

import org.w3c.dom.Document;

/**
 * Creates empty documents of this DOM implementation.
 */
public final class DocumentFactory
{
    /**
     * Returns a new, empty <code>DocumentImpl</code>.
     */
    public static Document newDocument()
    {
        return DocumentImpl.newDocument();
    }

    /**
     * The constructor is private, so documents come only from newDocument.
     */
    private DocumentFactory()
    {
    }
}
