/*
 * Reads one length-prefixed message from an input stream: a four-byte big-endian count, followed
 * by body bytes taken in pairs, each pair forming one big-endian char. read consumes the header
 * and then the body from the same stream, so each call handles exactly one message. A stream that
 * ends early raises an IOException through nextByte.
 */
package com.novell.nds.dirxml.vrtest;

import java.io.IOException;
import java.io.InputStream;

class VRTestInputStream extends VRTestStream implements Constants {

	private static final int INITIAL_BUFFER_SIZE_CHARS = 1024;

	private InputStream stream;

	private int nextByte() throws IOException {
		
		int b;
		
		b = stream.read();
		
		if (b == END_OF_STREAM) {
			throw new IOException("End of stream");
		}
		
		return b;
	}
	
	VRTestInputStream(InputStream inStream) {


		this.stream = inStream;
	}

	String read() throws IOException {

		int noOfBytesInBody;
		String encodedResponse;
		
		noOfBytesInBody = getHeaderVal();
		encodedResponse = getBody(noOfBytesInBody);
		
		return encodedResponse;
	}

	private int getHeaderVal() throws IOException {

		int noOfBytesInBody;

		// For example, header bytes 00 00 01 00 give 256; a first byte of 0x80 or more makes the
		// value negative, and getBody rejects it.
		noOfBytesInBody = (nextByte() << 24);

		noOfBytesInBody |= nextByte() << 16;
		noOfBytesInBody |= (nextByte() << 8);
		noOfBytesInBody |= nextByte();

		return noOfBytesInBody;
	}
	
	private String getBody(int noOfBytesInBody) throws IOException {

		if (noOfBytesInBody < 0) {
			throw new IOException("Invalid body length: " + noOfBytesInBody);
		}

		// The buffer grows as characters arrive, so the initial capacity
		// does not depend on the length announced in the header alone.

		StringBuffer buffer = new StringBuffer(
			Math.min(noOfBytesInBody / CHAR_SIZE_BYTES, INITIAL_BUFFER_SIZE_CHARS));
		
		int highByte;
		int lowByte;
		int totalBytesRead = 0;
		
		// Each pass reads two bytes but adds CHAR_SIZE_BYTES to the total, so the loop ends once
		// the announced count is reached or passed.
		while (totalBytesRead < noOfBytesInBody) {
			
			highByte = nextByte();
			lowByte = nextByte();

			char c = (char)((highByte << 8) | lowByte);
			
			buffer.append(c);
			
			totalBytesRead += CHAR_SIZE_BYTES;
		}

		return buffer.toString();
	}
}
