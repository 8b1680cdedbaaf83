/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.novell.io;

class ISO8859EncoderClosure {}
