package com.novell.nds.dirxml.util.mail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the password attribute of the send-email actions.
 * <p>
 * The attribute holds the SMTP password as Base64 of its UTF-8 bytes (e.g. "secret" is
 * written "c2VjcmV0").
 */
public final class SMTPPassword
{
    private SMTPPassword()
    {
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static String decode(String encoded)
    {
        // Only surrounding whitespace is trimmed; the basic decoder rejects line breaks or other
        // non-alphabet characters inside the text.
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
