/*
 * Resolves every message key to text before it reaches Exception. The key is looked up in the
 * XPath_Exceptions resource bundle, and any parameters are then put into the resulting pattern
 * with MessageFormat.
 */
package com.novell.xml.xpath;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The base class for XPath exceptions.
 * Messages are looked up by key in the XPath_Exceptions resource bundle.
 */

public class XPathException extends Exception {
    private static final String no_msg = "no_msg";
    
    public XPathException(String s) {
        super(getString(s));
    }

    public XPathException(String s, String param) {
        super(getString(s, param));
    }

    public XPathException(String s, String[] params) {
        super(getString(s, params));
    }

    protected static String getString(String key)
    throws MissingResourceException {
        ResourceBundle rb = ResourceBundle.getBundle("com.novell.xml.xpath.XPath_Exceptions");
        String s;
        try {
            s = rb.getString(key);
        }
        catch (MissingResourceException e) {
            // A key with no bundle entry becomes the message itself, so the caller still gets a
            // readable code such as pe11 instead of an exception.
            s = key;  // return just the key
        }
        return s;
    }
    
    protected static String getString(String key, String arg)
        throws MissingResourceException {
            // The single argument fills placeholder {0} of the looked-up pattern. A key that fell
            // back to itself has no placeholder, so the argument does not appear in the message.
            return MessageFormat.format(getString(key),new String[] {arg});
        }

    protected static String getString(String key, Object[] args)
        throws MissingResourceException {
            return MessageFormat.format(getString(key),args);
        }
 
}
