package com.novell.xml.util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static helpers for XML names, whitespace, quoting and escaping.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    // names

    /**
     * Tells if the character may start an NCName (a letter or '_').
     */
    public static boolean isNCName( char ch ) {
        // Only a letter or '_' may start a name. Digits, '.', '-' and combining marks may follow
        // but not start one.
        return Character.isLetter( ch ) || ch == '_';
    }

    /**
     * Tells if the string is an NCName, a name without a colon.
     */
    public static boolean isNCName( String s ) {
        // Null and "" are not NCNames. isNCNameChar does not accept ':', so any colon makes the
        // check fail.
        if( s == null || s.length() == 0 || !isNCName( s.charAt( 0 ) ) )
            return false;
        for( int i = 1; i < s.length(); i++ ) {
            if( !isNCNameChar( s.charAt( i ) ) )
                return false;
        }
        return true;
    }

    /**
     * Tells if the character may appear inside an NCName: a letter, digit, '.', '-', '_', a
     * combining character or an extender.
     */
    public static boolean isNCNameChar( char ch ) {
        if( Character.isLetterOrDigit( ch ) || ch == '.' || ch == '-' || ch == '_' )
            return true;
        // Letters and digits have already passed. This adds the three Unicode mark categories.
        switch( Character.getType( ch ) ) {
            case Character.NON_SPACING_MARK:
            case Character.COMBINING_SPACING_MARK:
            case Character.ENCLOSING_MARK:
                return true;
            default:
        }
        // extenders
        return ch == 0x00B7 || ch == 0x02D0 || ch == 0x02D1 || ch == 0x0387 || ch == 0x0640
            || ch == 0x0E46 || ch == 0x0EC6 || ch == 0x3005
            || ( ch >= 0x3031 && ch <= 0x3035 ) || ( ch >= 0x309D && ch <= 0x309E )
            || ( ch >= 0x30FC && ch <= 0x30FE );
    }

    /**
     * Tells if the string is an XML Name: an NCName that may also hold colons.
     */
    public static boolean isXMLName( String s ) {
        if( s == null || s.length() == 0 )
            return false;
        char first = s.charAt( 0 );
        // Unlike an NCName, a Name may start with ':'. ":a" passes here but not in isQName,
        // because the prefix is empty.
        if( !isNCName( first ) && first != ':' )
            return false;
        for( int i = 1; i < s.length(); i++ ) {
            char ch = s.charAt( i );
            if( !isNCNameChar( ch ) && ch != ':' )
                return false;
        }
        return true;
    }

    /**
     * Tells if the string is a qualified name: an NCName with an optional NCName prefix.
     */
    public static boolean isQName( String s ) {
        if( s == null )
            return false;
        int colon = s.indexOf( ':' );
        // Without a colon, the whole string must be an NCName.
        if( colon == -1 )
            return isNCName( s );
        // The split is at the first colon. A second colon falls into the local part, which
        // isNCName rejects, so "a:b:c" is not a QName.
        return isNCName( s.substring( 0, colon ) ) && isNCName( s.substring( colon + 1 ) );
    }

    /**
     * Tells if the attribute name declares a namespace: "xmlns" or "xmlns:prefix".
     */
    public static boolean isNamespaceDecl( String name ) {
        // "xmlns" alone or with a colon. "xmlnsfoo" is not a declaration. A null name throws a
        // NullPointerException.
        return name.equals( "xmlns" ) || name.startsWith( "xmlns:" );
    }

    /**
     * Tells if the string may be a processing instruction target: a Name other than "xml" in
     * any letter case.
     */
    public static boolean isPITarget( String s ) {
        // equalsIgnoreCase also rejects "XML" and "Xml". A target that only begins with those
        // letters, such as "xml-stylesheet", passes.
        return isXMLName( s ) && !s.equalsIgnoreCase( "xml" );
    }

    /**
     * Tells if the string is an encoding name: [A-Za-z] ([A-Za-z0-9._] | '-')*.
     */
    public static boolean isXMLEncName( String s ) {
        if( s == null || s.length() == 0 || !isASCIILetter( s.charAt( 0 ) ) )
            return false;
        for( int i = 1; i < s.length(); i++ ) {
            char ch = s.charAt( i );
            // Only ASCII digits are allowed. Character.isDigit is not used, so digits of other
            // scripts fail.
            if( !isASCIILetter( ch ) && !( ch >= '0' && ch <= '9' )
                && ch != '.' && ch != '_' && ch != '-' )
                return false;
        }
        return true;
    }

    /**
     * Returns the prefix of a qualified name, "" if it has none.
     */
    public static String getPrefix( String qname ) {
        int colon = qname.indexOf( ':' );
        // "a:b" gives "a", and "b" gives "".
        return ( colon == -1 ) ? "" : qname.substring( 0, colon );
    }

    /**
     * Returns the local part of a qualified name, the whole name if it has no prefix.
     */
    public static String getLocalName( String qname ) {
        // Without a colon, indexOf gives -1 and substring(0) returns the whole name. "a:b" gives
        // "b".
        return qname.substring( qname.indexOf( ':' ) + 1 );
    }

    // whitespace

    /**
     * Tells if the character is XML whitespace: space, tab, carriage return or line feed.
     */
    public static boolean isXMLWhitespace( char ch ) {
        // Only these four characters count. Other Unicode spaces, such as U+00A0, are not
        // whitespace here.
        return ch == 0x20 || ch == 0x9 || ch == 0xD || ch == 0xA;
    }

    /**
     * Tells if the string holds nothing but XML whitespace (true for "").
     */
    public static boolean isXMLWhitespace( String s ) {
        for( int i = 0; i < s.length(); i++ ) {
            if( !isXMLWhitespace( s.charAt( i ) ) )
                return false;
        }
        return true;
    }

    /**
     * Strips leading and trailing whitespace and turns each inner run of whitespace into one
     * space.
     */
    public static String normalizeWhitespace( String s ) {
        StringBuffer buffer = new StringBuffer( s.length() );
        boolean pendingSpace = false;
        for( int i = 0; i < s.length(); i++ ) {
            char ch = s.charAt( i );
            if( isXMLWhitespace( ch ) ) {
                // A space is owed only once something has been written, so leading whitespace is
                // dropped. Trailing whitespace sets the flag, but nothing appends the space
                // afterwards. Example: "  a \n b  " gives "a b".
                pendingSpace = buffer.length() > 0;
            }
            else {
                if( pendingSpace )
                    buffer.append( ' ' );
                pendingSpace = false;
                buffer.append( ch );
            }
        }
        return buffer.toString();
    }

    // pseudo-attributes

    /**
     * Returns the value of a pseudo-attribute (name="value" or name='value') in the data of a
     * processing instruction such as xml-stylesheet, with built-in references replaced. Returns
     * "" when the pseudo-attribute is missing.
     */
    public static String getPseudoAttribute( String data, String name ) {
        int i = 0;
        int length = data.length();
        while( i < length ) {
            while( i < length && isXMLWhitespace( data.charAt( i ) ) )
                i++;
            int nameStart = i;
            // The name ends at '=' or at whitespace, so spaces around '=' are allowed, as in href
            // = "a".
            while( i < length && data.charAt( i ) != '=' && !isXMLWhitespace( data.charAt( i ) ) )
                i++;
            String attrName = data.substring( nameStart, i );
            while( i < length && isXMLWhitespace( data.charAt( i ) ) )
                i++;
            // A name without '=' ends the scan with "". Pseudo-attributes after it are not
            // searched.
            if( i >= length || data.charAt( i ) != '=' )
                return "";
            i++;
            while( i < length && isXMLWhitespace( data.charAt( i ) ) )
                i++;
            if( i >= length )
                return "";
            char quote = data.charAt( i );
            if( quote != '"' && quote != '\'' )
                return "";
            // The value ends at the next quote of the same kind, so the other quote may appear
            // inside, as in title="it's".
            int valueEnd = data.indexOf( quote, i + 1 );
            if( valueEnd == -1 )
                return "";
            // Names compare case-sensitively, and the first match wins. Only the matching value
            // has its references replaced.
            if( attrName.equals( name ) )
                return replaceBuiltInRefs( data.substring( i + 1, valueEnd ) );
            // Scanning goes on after the closing quote.
            i = valueEnd + 1;
        }
        // Also reached for empty or all-whitespace data.
        return "";
    }

    // quoting and escaping

    /**
     * Puts the string in double quotes.
     */
    public static String quote( String s ) {
        // String concatenation turns null into "null" inside the quotes.
        return "\"" + s + "\"";
    }

    /**
     * Puts the string in double quotes, cut to max characters followed by "..." when longer.
     */
    public static String quote( String s, int max ) {
        return quote( truncate( s, max ) );
    }

    /**
     * Writes line ends and tabs as \n, \r and \t, cut to max characters followed by "..." when
     * longer (for one-line node descriptions).
     */
    public static String escape( String s, int max ) {
        // The cut comes before escaping. Each escaped character takes two, so the result may be
        // longer than max plus the three dots.
        String cut = truncate( s, max );
        StringBuffer buffer = new StringBuffer( cut.length() );
        for( int i = 0; i < cut.length(); i++ ) {
            char ch = cut.charAt( i );
            switch( ch ) {
                case '\n':
                    buffer.append( "\\n" );
                    break;
                case '\r':
                    buffer.append( "\\r" );
                    break;
                case '\t':
                    buffer.append( "\\t" );
                    break;
                default:
                    buffer.append( ch );
            }
        }
        return buffer.toString();
    }

    // file names

    /**
     * Turns a file name, relative to the current directory or absolute, into an absolute file:
     * URL. The URL of an existing directory ends with '/'.
     */
    public static URL filenameToURL( String filename )
        throws MalformedURLException {
        // normalize removes "." and ".." segments without looking at the file system, and symbolic
        // links are kept. toURI appends '/' only when the path names an existing directory.
        File file = new File( filename ).getAbsoluteFile().toPath().normalize().toFile();
        return file.toURI().toURL();
    }

    // encoding

    /**
     * Writes an attribute value with its surrounding double quotes. '&amp;', '&lt;' and '"' become
     * references, tab, carriage return and line feed character references, so they survive
     * attribute value normalization.
     */
    public static void encodeAttribute( Writer writer, String s )
        throws IOException {
        writer.write( '"' );
        for( int i = 0; i < s.length(); i++ ) {
            char ch = s.charAt( i );
            switch( ch ) {
                case '&':
                case '<':
                case '"':
                    // In these three cases writeBuiltInRef always finds a table entry. '>' is
                    // written literally inside attribute values.
                    writeBuiltInRef( writer, ch );
                    break;
                case '\t':
                case '\r':
                case '\n':
                    // Decimal character references: a tab becomes "&#9;", a carriage return
                    // "&#13;", and a line feed "&#10;".
                    writer.write( "&#" + (int)ch + ";" );
                    break;
                default:
                    writer.write( ch );
            }
        }
        writer.write( '"' );
    }

    /**
     * Writes character data with '&amp;', '&lt;' and '&gt;' as references.
     */
    public static void encodeText( Writer writer, String s )
        throws IOException {
        for( int i = 0; i < s.length(); i++ ) {
            char ch = s.charAt( i );
            // Quotes stay literal in text. Escaping '>' also keeps "]]>" out of the output.
            if( ch == '&' || ch == '<' || ch == '>' )
                writeBuiltInRef( writer, ch );
            else
                writer.write( ch );
        }
    }

    /**
     * Writes the string as a CDATA section. A "]]&gt;" inside is split over two sections.
     */
    public static void encodeAsCData( Writer writer, String s )
        throws IOException {
        writer.write( "<![CDATA[" );
        int start = 0;
        int end;
        // Each "]]>" is split after "]]", so no section holds the full terminator. "a]]>b" becomes
        // "<![CDATA[a]]]]><![CDATA[>b]]>", and "" becomes "<![CDATA[]]>".
        while( ( end = s.indexOf( "]]>", start ) ) != -1 ) {
            writer.write( s.substring( start, end + 2 ) );
            writer.write( "]]><![CDATA[" );
            start = end + 2;
        }
        writer.write( s.substring( start ) );
        writer.write( "]]>" );
    }

    // private helpers

    private static boolean isASCIILetter( char ch ) {
        return ( ch >= 'A' && ch <= 'Z' ) || ( ch >= 'a' && ch <= 'z' );
    }

    private static String truncate( String s, int max ) {
        // At most max characters are kept, followed by "...". truncate("abcdef", 3) gives
        // "abc...". A negative max makes substring throw.
        return ( s.length() > max ) ? s.substring( 0, max ) + "..." : s;
    }

    private static void writeBuiltInRef( Writer writer, char ch )
        throws IOException {
        for( int i = 0; i < builtInRefs.length; i++ ) {
            if( builtInRefs[i].value == ch ) {
                writer.write( '&' );
                writer.write( builtInRefs[i].reference );
                writer.write( ';' );
                return;
            }
        }
        // A character with no table entry is written unchanged.
        writer.write( ch );
    }

    /**
     * Replaces the built-in entity references (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;)
     * by the characters they stand for.
     */
    private static String replaceBuiltInRefs( String s ) {
        // Without '&', s itself is returned and no buffer is built.
        if( s.indexOf( '&' ) == -1 )
            return s;
        StringBuffer buffer = new StringBuffer( s.length() );
        int i = 0;
        while( i < s.length() ) {
            char ch = s.charAt( i );
            // The reference runs to the next ';' anywhere after the '&'. For an unknown name such
            // as "&x;", or a numeric one such as "&#38;", the '&' is kept and the scan resumes at
            // the next character, so the text is copied as it is.
            int semicolon = ( ch == '&' ) ? s.indexOf( ';', i ) : -1;
            if( semicolon != -1 ) {
                String ref = s.substring( i + 1, semicolon );
                char value = lookupRef( ref );
                // 0 is lookupRef's not-found result. None of the five table characters is 0.
                if( value != 0 ) {
                    buffer.append( value );
                    i = semicolon + 1;
                    continue;
                }
            }
            buffer.append( ch );
            i++;
        }
        return buffer.toString();
    }

    private static char lookupRef( String ref ) {
        for( int i = 0; i < builtInRefs.length; i++ ) {
            if( builtInRefs[i].reference.equals( ref ) )
                return builtInRefs[i].value;
        }
        return 0;
    }

    /**
     * Shared by writeBuiltInRef (character to name) and lookupRef (name to character). The first
     * entry that matches wins.
     */
    private static final BuiltInRef[] builtInRefs = {
        new BuiltInRef( "amp", '&' ),
        new BuiltInRef( "lt", '<' ),
        new BuiltInRef( "gt", '>' ),
        new BuiltInRef( "quot", '"' ),
        new BuiltInRef( "apos", '\'' )
    };
}
