/*
 * Forwards SAX 1 document and DTD callbacks from a Java parser to native code, tagging each call
 * with the native handle stored by parseForNative. Each constructor registers the instance as both
 * the document handler and the DTD handler, so callbacks only begin once parseForNative sets the
 * handle and starts the parse. Strings reach native code as null-terminated char arrays. Element
 * names, targets and declaration names go through a static cache that is shared by all instances
 * and locked on the map itself. Attributes are packed into one flat array of name, type and value
 * strings.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.xml.sax.DocumentCommentHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class JavaToNativeSAX implements DocumentCommentHandler, DTDHandler
{
   /**
    * The parser and input source are fixed here; the parse runs later, when parseForNative is
    * called.
    */
   public JavaToNativeSAX(Parser saxParser, InputSource inputSource)
   {
      this.saxParser = saxParser;
      this.inputSource = inputSource;
      this.saxParser.setDocumentHandler(this);
      this.saxParser.setDTDHandler(this);
   }

   /**
    * Takes both the parser and the input source from the document, then registers handlers exactly
    * as the other constructor does.
    */
   public JavaToNativeSAX(XmlDocument xmlDocument)
   {
      this.saxParser = xmlDocument.getDocumentSAX();
      this.inputSource = xmlDocument.getDocumentInputSource();
      this.saxParser.setDocumentHandler(this);
      this.saxParser.setDTDHandler(this);
   }

   /**
    * The handle must be stored before parsing, because every callback fired during parse passes it
    * on to native code.
    */
   private void parseForNative(long native_this) throws SAXException, java.io.IOException
   {
      this.native_this = native_this;
      saxParser.parse(inputSource);
   }

   public void setDocumentLocator(Locator locator)
   {
   }

   public void startDocument() throws SAXException
   {
      startDocument(native_this);
   }

   public void endDocument() throws SAXException
   {
      endDocument(native_this);
   }

   /**
    * Example: one attribute named id with type CDATA and value 7 needs 2+5+1+3 = 11 chars, packed
    * as "id\0CDATA\07\0", and the count 1 is passed separately. With no attributes the array is
    * empty.
    */
   public void startElement(String name, AttributeList atts) throws SAXException
   {
      int length = 0;

      // Attributes are packed as null-terminated name, type and value strings
      for (int i = 0; i < atts.getLength(); i++)
      {
         length += atts.getName(i).length();
         length += atts.getType(i).length();
         length += atts.getValue(i).length();
         // The 3 reserves one terminator after each of the name, type and value.
         length += 3;
      }

      char[] chars = new char[length];

      for (int i = 0, j = 0; i < atts.getLength(); i++)
      {
         String temp = atts.getName(i);
         temp.getChars(0, temp.length(), chars, j);
         j += temp.length();
         chars[j++] = '\0';
         temp = atts.getType(i);
         temp.getChars(0, temp.length(), chars, j);
         j += temp.length();
         chars[j++] = '\0';
         temp = atts.getValue(i);
         temp.getChars(0, temp.length(), chars, j);
         j += temp.length();
         chars[j++] = '\0';
      }

      startElement(native_this, getCachedNativeString(name), chars, atts.getLength());
   }

   public void endElement(String name) throws SAXException
   {
      endElement(native_this, getCachedNativeString(name));
   }

   public void characters(char[] ch, int start, int length) throws SAXException
   {
      characters(native_this, ch, start, length);
   }

   public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
   {
      // Ignorable whitespace is sent through the same native characters call as ordinary text.
      characters(native_this, ch, start, length);
   }

   public void processingInstruction(String target, String data) throws SAXException
   {
      // The target name is cached, but the data is converted fresh on each call because it varies.
      processingInstruction(native_this, getCachedNativeString(target), getNativeString(data));
   }

   public void comment(String s) throws SAXException
   {
      comment(native_this, getNativeString(s));
   }

   public void notationDecl(String name, String publicId, String systemId) throws SAXException
   {
      // Missing public or system IDs become empty strings before caching, so no null key reaches
      // the map or the conversion.
      notationDecl(native_this, getCachedNativeString(name), getCachedNativeString(publicId == null ? "" : publicId), getCachedNativeString(systemId == null ? "" : systemId));
   }

   public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException
   {
      unparsedEntityDecl(native_this, getCachedNativeString(name), getCachedNativeString(publicId == null ? "" : publicId), getCachedNativeString(systemId), getCachedNativeString(notationName));
   }

   /**
    * Each distinct string is converted once and the same array is returned afterwards. Entries are
    * never removed, so the cache lasts for the life of the class.
    */
   private char[] getCachedNativeString(String s)
   {
      char[] val;

      synchronized (stringMap)
      {
         if ((val = (char[])stringMap.get(s)) != null)
         {
            return val;
         }

         val = getNativeString(s);
         stringMap.put(s, val);
      }
      return(val);
   }

   /**
    * Example: "ab" becomes {'a','b',0}, one element longer than the string.
    */
   private char[] getNativeString(String s)
   {
      int length = s.length();
      char[] chars = new char[length+1];

      s.getChars(0, length, chars, 0);
      chars[length] = 0;

      return(chars);
   }

   private native void startDocument(long native_this) throws SAXException;
   private native void endDocument(long native_this) throws SAXException;
   private native void startElement(long native_this, char[] name, char[] atts, int length) throws SAXException;
   private native void endElement(long native_this, char[] name) throws SAXException;
   private native void characters(long native_this, char[] ch, int start, int length) throws SAXException;
   private native void processingInstruction(long native_this, char[] target, char[] msg) throws SAXException;
   private native void comment(long native_this, char[] comment) throws SAXException;
   private native void notationDecl(long native_this, char[] name, char[] publicId, char[] systemId) throws SAXException;
   private native void unparsedEntityDecl(long native_this, char[] name, char[] publicId, char[] systemId, char[] notationName) throws SAXException;

   private final Parser saxParser;
   private final InputSource inputSource;
   private long native_this;
   private static Map stringMap = new HashMap();
}
