package com.novell.nds.dirxml.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds the requests the engine sends to its host with JClient.ndsRequest.
 * <p>
 * This layout is the project's own; the host answers it.
 * <pre>
 * Resync driver (constructResyncDriver)
 *   verb            120
 *   request         int32 3          major: resync driver
 *                   int32 0          minor
 *                   int32 action     the caller's action (seconds)
 *                   string driverDN  slash form, with tree name
 *   reply           4 bytes: int32 result, 0 for done
 *
 *   int32   4 bytes, little-endian
 *   string  int32 byte count n, then n bytes: the characters in UTF-16LE followed by one
 *           0 character (so n = 2 * (length + 1))
 * </pre>
 */
public class DxWire
{
    /** Verb of the requests. */
    public static final int VERB_SET = 120;
    /** Major number of the resync request. */
    public static final int MAJOR_RESYNC_DRIVER = 3;
    public static final int MINOR = 0;
    /** Size of the reply: one int32. */
    public static final int RESPONSE_SIZE = 4;

    private static final String ENCODING = "UTF-16LE";

    public DxWire()
    {
    }

    /**
     * The request asking the host to resync the driver.
     *
     * @param driverDN  driver DN in slash form
     * @param action    passed on as is
     */
    public DxWireData constructResyncDriver(String driverDN, int action)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 + 2 * driverDN.length());
        putInt32(out, MAJOR_RESYNC_DRIVER);
        putInt32(out, MINOR);
        putInt32(out, action);
        putString(out, driverDN);
        return new DxWireData(VERB_SET, out.toByteArray(), RESPONSE_SIZE);
    }

    static void putInt32(ByteArrayOutputStream out, int value)
    {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    static void putString(ByteArrayOutputStream out, String value)
    {
        try
        {
            byte[] chars = (value + '\0').getBytes(ENCODING);
            putInt32(out, chars.length);
            out.write(chars, 0, chars.length);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * A built request: verb, request bytes and the size of the reply buffer.
     */
    public static class DxWireData
    {
        private int verb;
        private byte[] requestData;
        private int responseSize;

        DxWireData(int someVerb, byte[] someRequestData, int someResponseSize)
        {
            verb = someVerb;
            requestData = someRequestData;
            responseSize = someResponseSize;
        }

        public int getVerb()
        {
            return verb;
        }

        public byte[] getRequestData()
        {
            return requestData;
        }

        public int getResponseSize()
        {
            return responseSize;
        }
    }
}
