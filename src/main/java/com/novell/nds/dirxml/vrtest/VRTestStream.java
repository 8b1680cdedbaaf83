/*
 * Framing sizes: a four-byte length header, then two bytes per char.
 */
package com.novell.nds.dirxml.vrtest;

abstract class VRTestStream
{
    protected static final int HEADER_SIZE_BYTES = 4;
    protected static final int HEADER_OFFSET_BYTES = 0;
    protected static final int BODY_OFFSET_BYTES = HEADER_SIZE_BYTES;
    protected static final int CHAR_SIZE_BYTES = 2;
}
