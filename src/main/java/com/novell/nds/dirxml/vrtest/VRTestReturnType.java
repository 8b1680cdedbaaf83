/*
 * Checks a reply type name by mapping it to one of eight shared String constants, so callers can
 * compare the result with ==. Any other name raises a VRTestException built from
 * Errors.UnsupportedReturnType.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestReturnType
    implements Constants
{
        protected static final String TIMEOUT = "TIMEOUT";

        protected static final String HANDLE = "HANDLE";

        protected static final String ATTRIBUTES = "ATTRIBUTES";

        protected static final String COUNT = "COUNT";

        protected static final String ACK = "ACK";

        protected static final String ERROR = "ERROR";

        protected static final String SCHEMA = "SCHEMA";

        protected static final String CLIENTID = "CLIENTID";

    /**
     * Checks each constant in turn with compareTo against SAME_STRING; the argument must be
     * non-null, because compareTo with a null argument throws NullPointerException.
     */
    static String lookupType(String type)
            throws VRTestException
    {
        if (TIMEOUT.compareTo(type) == SAME_STRING)
        {
            return TIMEOUT;
        }

        if (HANDLE.compareTo(type) == SAME_STRING)
        {
            return HANDLE;
        }

        if (ATTRIBUTES.compareTo(type) == SAME_STRING)
        {
            return ATTRIBUTES;
        }

        if (COUNT.compareTo(type) == SAME_STRING)
        {
            return COUNT;
        }

        if (ACK.compareTo(type) == SAME_STRING)
        {
            return ACK;
        }

        if (ERROR.compareTo(type) == SAME_STRING)
        {
            return ERROR;
        }

        if (SCHEMA.compareTo(type) == SAME_STRING)
        {
            return SCHEMA;
        }

        if (CLIENTID.compareTo(type) == SAME_STRING)
        {
            return CLIENTID;
        }

        // Unknown names fail here instead of returning null, unlike VRTestKeyword.getKeyword.
        throw new VRTestException(Errors.UnsupportedReturnType(type));
    }
}
