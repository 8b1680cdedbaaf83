/*
 * Opens a directory object's stream attribute as an input stream for a URL. connect builds a slash
 * separated DN from the URL host and file, takes the attribute from the fragment or XmlData,
 * copies the calling thread's base context if one was registered or makes a new one, and passes
 * both to NDSStreamAttributeInputStream. The stream is created once; later connect calls do
 * nothing.
 */
package com.novell.nds.dirxml.engine.url.vnd.nds.stream;

import com.novell.nds.dirxml.engine.url.NDSURLConnection;
import com.novell.nds.io.NDSStreamAttributeInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import novell.jclient.JCContext;
import novell.jclient.JCException;

public class StreamURLConnection extends NDSURLConnection
{
    private NDSStreamAttributeInputStream inputStream = null;

    public StreamURLConnection( URL url )
    {
        super( url );
    }

    public InputStream getInputStream() throws IOException
    {
        connect();
        return( inputStream );
    }

    public String getContentType()
    {
        return( "application/octet-stream" );
    }

    public int getContentLength()
    {
        return( -1 );
    }

    public void connect() throws IOException
    {
        if( !connected )
        {
            JCContext baseContext = null;

            try
            {
                String file = url.getFile();
                String host = url.getHost();
                String ref = url.getRef();
                
                // The fallback is chosen before decoding, so a missing or empty fragment gives
                // XmlData.
                if( ref == null || ref.length() == 0 )
                    ref = DEFAULT_ATTRIBUTE;
                String attribute = decodeURL( ref );

                // Decode the URL characters and build the slash separated DN,
                // prefixed by the host when one is given.
                String originalNdsDN = decodeURL( file );
                String ndsDN;
                if( host != null && host.length() != 0 )
                {
                    String decodedHost = decodeURL( host );
                    ndsDN = "/" + decodedHost + originalNdsDN;
                }
                else
                {
                    // Without a host the leading slash is dropped, so /Org/Obj becomes Org/Obj, a
                    // name taken relative to the base context.
                    if( originalNdsDN.charAt( 0 ) == '/' )
                        ndsDN = originalNdsDN.substring( 1 );
                    else
                        ndsDN = originalNdsDN;
                }

                JCContext threadBaseContext = getThreadBaseContext();
                if( threadBaseContext != null )
                {
                    // The thread's context is duplicated so setting delimiters here does not alter
                    // the context registered for the thread.
                    baseContext = threadBaseContext.duplicate();
                    baseContext.setBaseDN( null, DELIMITERS );
                }
                else
                    baseContext = new JCContext( 0, null, DELIMITERS );

                // On success the context is handed to the stream and not freed here; connected is
                // set only after the stream exists.
                inputStream = new NDSStreamAttributeInputStream( baseContext, ndsDN, attribute );
                connected = true;
            }
            catch( JCException ndsException )
            {
                if( baseContext != null )
                {
                    // Only on failure is the copied or new context freed here before the
                    // JCException is reported as an IOException with its text.
                    baseContext.free();
                    baseContext = null;
                }
                throw( new IOException( ndsException.toString() ) );
            }
        }
    }

    private static final String DELIMITERS = "00./+=*\\";
    private static final String DEFAULT_ATTRIBUTE = "XmlData";
}
