package com.novell.nds.dirxml.util;

import com.novell.nds.wire.DSWire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds the requests the engine sends to its host with JClient.ndsRequest.
 * <p>
 * The fields are written with DSWire, like MiscDS's other requests to the host.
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
        // The buffer needs 12 bytes for the three int32s, 4 for the count, and 2 * (length + 1)
        // for the string: 18 + 2 * length in all. That always fits within 64 + 2 * length, so the
        // buffer never grows. A null driverDN throws here.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 + 2 * driverDN.length());
        try
        {
            DSWire.WPutInt32(out, MAJOR_RESYNC_DRIVER);
            DSWire.WPutInt32(out, MINOR);
            DSWire.WPutInt32(out, action);
            DSWire.WPutString(out, driverDN);
        }
        catch (IOException e)
        {
            // Only the message is kept, not the IOException itself.
            throw new IllegalStateException(e.getMessage());
        }
        // The reply buffer is one int32, the result.
        return new DxWireData(VERB_SET, out.toByteArray(), RESPONSE_SIZE);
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
            // The array is returned as is, not copied.
            return requestData;
        }

        public int getResponseSize()
        {
            return responseSize;
        }
    }
}
