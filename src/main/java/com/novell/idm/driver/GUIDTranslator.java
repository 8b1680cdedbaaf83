package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.xds.util.GUIDUtil;

/**
 * <p>The <code>GUIDTranslator</code> class converts GUIDs between their
 * binary form and the dashed string form used in the names of the cache
 * files, for example:</p>
 * 
 * <pre>6AA4830B-011D-A94C-B9C8-000476DB00CC</pre>
 * 
 * <p>This is the form of <code>GUIDUtil</code> without the braces.</p>
 */
public class GUIDTranslator
{
    //*****************************************************************
    // Constants
    //*****************************************************************

    /**
     * <p>Length of a dashed GUID string without braces.</p>
     */
    private static final int LENGTH_GUID = 36;

    //*****************************************************************
    // Public Static Methods
    //*****************************************************************

    /**
     * <p>Returns <code>true</code> if the supplied string is a dashed,
     * upper case GUID of 36 characters.</p>
     */
    public static boolean isValid( String guid )
    {
        // The null test must come first so length() is never called on null. The 36-character test
        // rejects a string that already has braces (38 characters) before braces are added again.
        return guid != null && guid.length() == LENGTH_GUID &&
            GUIDUtil.isValid( new StringBuffer().append( GUIDUtil.DELIMITER_BEGIN ).
                append( guid ).append( GUIDUtil.DELIMITER_END ).toString() );
    }

    /**
     * <p>Converts a dashed GUID string to its 16 bytes.</p>
     */
    public static byte[] stringGuidtoBin( String guid )
    {
        // There is no validation here; callers that cannot vouch for the input should check
        // isValid first.
        return GUIDUtil.stringGuidtoBin( guid );
    }

    /**
     * <p>Converts the 16 bytes of a GUID to its dashed string.  The supplied
     * array is reordered in place, as <code>GUIDUtil</code> does.</p>
     */
    public static String binGuidToString( byte[] guid )
    {
        // GUIDUtil returns the braced form of 38 characters. substring(1, length - 1) drops the
        // first and last character and leaves the 36 shown above.
        String delimited = GUIDUtil.binGuidToString( guid );

        // Drop the braces.

        return delimited.substring( 1, delimited.length() - 1 );
    }
}
