package com.novell.nds.dirxml.engine.url;

import com.novell.nds.dirxml.util.XdsDN;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

import novell.jclient.JCContext;

/**
 * An abstract superclass for URLConnections for the supported NDS URLs
 *
 */
public abstract class NDSURLConnection extends URLConnection
{
    /**
     * Package prefix the JVM searches for a "<protocol>.Handler" class, so vnd.nds.stream resolves
     * to vnd.nds.stream.Handler under it.
     */
    static final String handlerPackage = "com.novell.nds.dirxml.engine.url";
    /**
     * System property listing handler package prefixes, separated by '|'.
     */
    static final String handlerProperty = "java.protocol.handler.pkgs";

    /**
     * Keyed by Thread object; entries stay until removed with a null set, so each thread that sets
     * a context should clear it.
     */
    static Hashtable contextTable = new Hashtable();

    public NDSURLConnection( URL url )
    {
        super( url );
    }

    // This method associates a JCContext (which includes a credential) with the
    // calling Thread.  The context is later retrieved by the URL connections
    // when they connect.
    // A null value for baseContext causes the baseContext association to be removed.
    // The previous baseContext association is returned.

    public static JCContext setThreadBaseContext( JCContext baseContext )
    {
        if( baseContext == null )
        {
            // Passing null clears the entry, because Hashtable rejects null values.
            return( (JCContext)contextTable.remove( Thread.currentThread() ) );
        }
        else
        {
            return( (JCContext)contextTable.put( Thread.currentThread(), baseContext ) );
        }
    }

    /**
     * Returns null when the calling thread has set no context.
     */
    public static JCContext getThreadBaseContext()
    {
        return( (JCContext)contextTable.get( Thread.currentThread() ) );
    }

    // decodeURL decodes the parameter: each + character maps to a space
    // and % characters cause the following two characters to be interpreted as hex and written as a raw
    // byte to the output string.
    public static String decodeURL( String url )
    {
        // Output is never longer than the input, since "%xy" shrinks three chars to one byte.
        ByteArrayOutputStream baos = new ByteArrayOutputStream( url.length() );

        for( int i = 0; i < url.length(); i++ )
        {
            char ch = url.charAt( i );
            if( ch == '+' )
                baos.write( ' ' );
            else if( ch == '%' )
            {
                // A '%' within the last two characters throws StringIndexOutOfBoundsException.
                i += 1;
                char ch1 = url.charAt( i );
                i += 1;
                char ch2 = url.charAt( i );
                // An invalid hex digit gives -1 from Character.digit, and write keeps only the low
                // 8 bits of the result.
                baos.write( ( Character.digit( ch1, 16 ) * 16 ) + Character.digit( ch2, 16 ) );
            }
            else
                baos.write( ch );
        }

        // Bytes are turned back into text with the platform default charset.
        return( baos.toString() );
    }

    // enableURLHandlers tries to associate the DirXML URL handler path with the java protocol handler system property.
    // If a DirXML handler path has been set up, no changes are made to the java handler system path.
    public static void enableURLHandlers()
    {
        String previous = System.getProperty( handlerProperty );
        if( previous == null || previous.length() == 0 )
        {
            previous = handlerPackage;
        }
        else
        {
            // Only add the handlerPackage if it is not already present
            boolean alreadyInList = false;
            // Matches whole tokens only, so a prefix of a longer package name does not count as
            // present.
            for( StringTokenizer st = new StringTokenizer( previous, "|" ); st.hasMoreTokens(); )
            {
                String nextToken = st.nextToken();
                if( nextToken.equals( handlerPackage ) )
                {
                    alreadyInList = true;
                    break;
                }
            }
            if( !alreadyInList )
                previous = previous + "|" + handlerPackage;
            else
                return;
        }
        // Changing the property only affects protocols the JVM has not already resolved a handler
        // for.
        System.getProperties().put( handlerProperty, previous );
    }

    /**
     * Converts a vnd.nds.stream or vnd.nds.xds URL into a dotted NDS distinguished name.
     * The URL host and file are URL-decoded; a non-empty host is prepended to the file
     * part as the leading component of a slash separated DN, otherwise a leading slash
     * of the file part is dropped.  The result is parsed as an XDS DN and returned
     * in dotted form.
     *
     * @param url The URL for a protocol similar to the stream or xds URLs.  It can be
     * relative or absolute.
     */
    public static String getDNFromURL( URL url ) throws MalformedURLException
    {
        String protocol = url.getProtocol();
        String file;
        String host;
        if( protocol.equals( "vnd.nds.stream" ) || protocol.equals( "vnd.nds.xds" ) )
        {
            file = url.getFile();
            host = url.getHost();
        }
        else
        {
            throw( new MalformedURLException() );
        }
        String originalNdsDN = decodeURL( file );
        XdsDN parsedDN;
        if( host != null && host.length() != 0 )
        {
            String decodedHost = decodeURL( host );
            // Example: host "Tree" and file "/O/U" give "/Tree/O/U".
            String xdsExpandedDN = "/" + decodedHost + originalNdsDN;
            parsedDN = new XdsDN( xdsExpandedDN, DELIMITERS.toCharArray() );
        }
        else
        {
            // An empty file part throws StringIndexOutOfBoundsException here.
            if( originalNdsDN.charAt( 0 ) == '/' )
                originalNdsDN = originalNdsDN.substring( 1 );
            parsedDN = new XdsDN( originalNdsDN, DELIMITERS.toCharArray() );
        }
        // Use getDN with these delimiters to get a traditional dotted NDS DN format
        String eliminationDelimiters = "00.\\+=*'";
        return( parsedDN.getDN( eliminationDelimiters.toCharArray() ) );
    }

    /**
     * Delimiter characters handed to XdsDN for parsing slash-separated DNs.
     */
    private static final String DELIMITERS = "00./+=*\\";
}
