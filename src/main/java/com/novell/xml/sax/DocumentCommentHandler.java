package com.novell.xml.sax;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * Adds comment handling to the core SAX document handler API.
 */
public interface DocumentCommentHandler extends DocumentHandler {
   /**
     * Receive notification of a comment encounterd in the document
     *
     * @param text the text for the comment
     * @exception org.xml.sax.SAXException if a processing error is
     *                                     encountered
     */
    public void comment(String text) throws SAXException;
}
