/*
 * Frames a string for an OutputStream and writes it in one call: a four-byte big-endian body
 * length, then each char as two bytes, high byte first.
 */
package com.novell.nds.dirxml.vrtest;

import java.io.IOException;
import java.io.OutputStream;

class VRTestOutputStream
    extends VRTestStream
{
    private OutputStream stream;

    VRTestOutputStream(OutputStream outStream)
    {
        stream = outStream;
    }

    void write(String encodedMessage)
        throws IOException
    {
        int noOfCharsInMessage = encodedMessage.length();
        // The length counts bytes, not chars: "Hi" gives a 4-byte body, an 8-byte packet and
        // header bytes 0, 0, 0, 4.
        int noOfBytesInBody = noOfCharsInMessage * CHAR_SIZE_BYTES;
        int noOfBytesInPacket = HEADER_SIZE_BYTES + noOfBytesInBody;
        byte [] packet = new byte[noOfBytesInPacket];

        setHeader(packet, noOfBytesInBody);
        setBody(packet, encodedMessage, noOfCharsInMessage);

        stream.write(packet);
    }

    private void setHeader(byte [] packet, int noOfBytesInBody)
    {
        packet[0] = (byte) (noOfBytesInBody >> 24);
        packet[1] = (byte) (noOfBytesInBody >> 16);
        packet[2] = (byte) (noOfBytesInBody >> 8);
        packet[3] = (byte) (noOfBytesInBody);
    }

    private void setBody(
        byte [] packet,
        String message,
        int noOfCharsInMessage)
    {
        char c;
        int p = BODY_OFFSET_BYTES;

        for (int m = 0; m < noOfCharsInMessage; m++)
        {
            c = message.charAt(m);
            // Only the 16-bit char value is kept, so a surrogate pair goes out as two separate
            // units.
            packet[p++] = (byte) (c >> 8);
            packet[p++] = (byte) (c);
        }
    }
}
