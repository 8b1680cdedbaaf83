package com.novell.nds.dirxml.util;

/**
 * A source of formatted messages, looked up by key.
 */
public interface MessageSource
{
    /**
     * Returns the message for the key with the arguments ({0}, {1}, ...) filled in.
     *
     * @param key   message key
     * @param args  arguments, may be null
     */
    String getMessage(String key, Object[] args);
}
