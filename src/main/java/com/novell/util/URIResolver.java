package com.novell.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
* Resolves a URI relative to a base URI.
*/  
public class URIResolver {

    /**
     * The class has only static methods and is not instantiated.
     */
    private URIResolver() {
    }

    /**
    * Resolves the URI
    *
    * @param uri the URI
    * @param baseURI   the base URI
    * @return resolved URI
    */
    public static String resolveURI(String uri, String baseURI) {
        int index = uri.indexOf(':');
        // Text before the first ':' is treated as a scheme only if it starts with a letter and
        // otherwise holds letters, digits, '+', '-' or '.'.
        if (index > 0) {
            // if scheme is legal, then we have an absolute URI.
            boolean scheme = true;
            char ch = Character.toUpperCase(uri.charAt(0));
            if ('A'<=ch && ch<='Z') {
                for (int i=1; i<index; i++) {
                    ch = Character.toUpperCase(uri.charAt(i));
                    if ('A'<=ch && ch<='Z') {
                        continue;
                    }
                    if ('0'<=ch && ch<='9') {
                        continue;
                    }
                    if (ch=='+' || ch=='-' || ch=='.') {
                        continue;
                    }
                    scheme = false;
                    break;
                }
            }
            else {
                scheme = false;
            }
            // Convert Windows drive letter.
            if (scheme) {
                // A one-letter scheme is taken as a drive letter. For example, "C:\x" becomes
                // "file:/C:\x".
                if (index == 1) {
                    uri = new StringBuffer().append("file:/").append(uri).toString();
                }
                return uri;
            }
        }

        // otherwise, resolve the URI against the base URI
        try {
            // A malformed base or result falls back to returning uri unchanged.
            return new URL(new URL(baseURI), uri).toString();
        }
        catch (MalformedURLException e) {
        }
        return uri;
    }
}
