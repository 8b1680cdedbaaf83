package com.novell.nds.dirxml.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A {@link MessageSource} backed by a resource bundle.
 * <p>
 * A key missing from the bundle is looked up in the parent source, if any. The class never
 * throws for a missing bundle or key, since static initializers create and use it unguarded:
 * a message that cannot be found is the key followed by its arguments.
 */
public class LocalizedMessageSource implements MessageSource
{
    private ResourceBundle bundle;
    private LocalizedMessageSource parent;
    private Locale locale;

    /**
     * A source for the bundle in the default locale.
     *
     * @param bundleName    fully qualified bundle name
     */
    public LocalizedMessageSource(String bundleName)
    {
        this(bundleName, Locale.getDefault(), null);
    }

    public LocalizedMessageSource(String bundleName, Locale someLocale)
    {
        this(bundleName, someLocale, null);
    }

    /**
     * A source whose missing keys are looked up in the parent.
     */
    public LocalizedMessageSource(String bundleName, LocalizedMessageSource someParent)
    {
        // A child takes the parent's locale, so the whole chain reads one locale.
        this(bundleName, (someParent == null) ? Locale.getDefault() : someParent.locale, someParent);
    }

    private LocalizedMessageSource(String bundleName, Locale someLocale, LocalizedMessageSource someParent)
    {
        locale = (someLocale == null) ? Locale.getDefault() : someLocale;
        parent = someParent;
        try
        {
            // The bundle is loaded with this class's loader, so it must be visible to that loader.
            bundle = ResourceBundle.getBundle(bundleName, locale, LocalizedMessageSource.class.getClassLoader());
        }
        catch (MissingResourceException e)
        {
            bundle = null;
        }
        catch (NullPointerException e)
        {
            bundle = null;
        }
    }

    /**
     * The pattern for the key from this bundle or a parent, null if none has it.
     */
    private String lookup(String key)
    {
        // With a null key, no bundle is asked; the chain ends with null, and getMessageString then
        // returns null.
        if ((bundle != null) && (key != null))
        {
            try
            {
                return bundle.getString(key);
            }
            catch (MissingResourceException e)
            {
                // try the parent
            }
        }
        // The parent chain is walked recursively until a bundle has the key.
        return (parent == null) ? null : parent.lookup(key);
    }

    /**
     * The message text as it stands in the bundle (not formatted); the key if missing.
     */
    public String getMessageString(String key)
    {
        String text = lookup(key);
        return (text == null) ? key : text;
    }

    public String getMessage(String key, Object[] args)
    {
        String pattern = lookup(key);
        if (pattern == null)
        {
            return fallback(key, args);
        }
        try
        {
            // In the pattern, apostrophes quote text, so a literal apostrophe must be doubled.
            MessageFormat format = new MessageFormat(pattern, locale);
            // With no arguments, placeholders such as {0} are left in the text.
            return format.format((args == null) ? new Object[0] : args);
        }
        catch (IllegalArgumentException e)
        {
            // A pattern MessageFormat rejects is shown raw, followed by the arguments.
            return fallback(pattern, args);
        }
    }

    /**
     * "key" or "key: arg0, arg1".
     */
    private static String fallback(String key, Object[] args)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(key);
        if ((args != null) && (args.length > 0))
        {
            buffer.append(": ");
            for (int i = 0; i < args.length; ++i)
            {
                if (i > 0)
                {
                    buffer.append(", ");
                }
                // A null argument appears as "null".
                buffer.append(args[i]);
            }
        }
        return buffer.toString();
    }
}
