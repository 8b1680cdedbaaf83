/*
 * Processing exception whose message is looked up by ID in the extension error bundle and, when
 * arguments are given, formatted with MessageFormat; an ID missing from that bundle falls back to
 * the general processing message lookup.
 */
package com.novell.xsl.extensions;

import com.novell.xsl.process.ProcessException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reported when a problem occurs in the extension function libraries.
 * This includes JAVA class, constructor and method issues.
 */

public class ExtensionException extends ProcessException
{
	// Message IDs
	public static final String MULTIPLE_JAVA_CONSTRUCTORS = "ee1";
	public static final String MULTIPLE_JAVA_METHODS = "ee2";
	public static final String NO_EXTENSION_FUNCTION_FOUND = "ee3";

    public ExtensionException(String msgId) {
        super(constructMessage(msgId, null));
    }

    public ExtensionException(String msgId, String arg0) {
        super(constructMessage(msgId, new String[] { arg0 }));
    }

    public ExtensionException(String msgId, String arg0, String arg1) {
        super(constructMessage(msgId, new String[] { arg0, arg1 }));
    }
    public ExtensionException(String msgId, Object[] args) {
        super(constructMessage(msgId, args));
    }

    /**
     * Example: an ID whose bundle pattern contains {0}, given one argument, gets that argument
     * substituted, while a null args array leaves the pattern text as is. The bundle itself must
     * exist, because getBundle sits outside the try block and its MissingResourceException
     * propagates.
     */
    public static String constructMessage(String msgId, Object[] args) {
        String emsg = msgId;
        ResourceBundle bundle = ResourceBundle.getBundle("com.novell.xsl.extensions.Extension_errors");

        try {
            emsg = bundle.getString(msgId);
            if (args != null) {
                emsg = MessageFormat.format(emsg, args);
            }
        }
        catch (MissingResourceException ex) {
            emsg = ProcessException.constructMessage(msgId, args);
        }

        return emsg;
    }

}
