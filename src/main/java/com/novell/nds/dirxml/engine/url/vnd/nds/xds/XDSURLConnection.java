/*
 * Reads directory objects named by a URL and exposes them as an XDS DOM document or as serialized
 * bytes. connect splits the file part into DN, scope and extensions, turns the fragment into
 * attribute names, reads the objects with NDSReader into a new output document, and keeps that
 * document in urlDoc. getContent returns the document; getInputStream and getContentLength
 * serialize it once into data and reuse those bytes. The directory context lives only for the
 * duration of connect and is freed whether or not the read succeeds.
 */
package com.novell.nds.dirxml.engine.url.vnd.nds.xds;

import com.novell.nds.dirxml.engine.NDSReader;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.url.NDSURLConnection;
import com.novell.xml.dom.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import novell.jclient.JCContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XDSURLConnection extends NDSURLConnection
{
    private final String DELIMITERS = "00./+=*\\";
    private final String SCOPE_BASE = "base";
    private final String SCOPE_ONE  = "one";
    private final String SCOPE_SUB  = "sub";

    /**
     * Serialized urlDoc, built on first need and never rebuilt, so later edits to the Document
     * returned by getContent do not reach the byte stream.
     */
    private byte[] data = null;

    private Document urlDoc = null;

    public XDSURLConnection( URL url )
    {
        super( url );
    }

    private byte[] getData() throws IOException
    {
        if( data == null )
        {
            if ( urlDoc == null )
            {
                connect();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // OutputStreamWriter without a charset uses the platform default; the flush is needed
            // before toByteArray or buffered characters would be missing.
            Writer osw = new OutputStreamWriter( baos );
            DOMUtil.printDocumentWithFormat( osw, urlDoc );
            osw.flush();
            data = baos.toByteArray();
        }
        return( data );
    }

    public InputStream getInputStream() throws IOException
    {
        // Each call gets a fresh stream over the same cached bytes.
        return( new ByteArrayInputStream( getData() ) );
    }

    public Object getContent() throws IOException
    {
        if( urlDoc == null )
        {
            connect();
        }
        return( urlDoc );
    }

    public String getContentType()
    {
        return( "application/x-xds" );
    }

    public int getContentLength()
    {
        try
        {
            return( getData().length );
        }
        catch( IOException ioe )
        {
            // A failed connect or serialization is reported as length 0 rather than thrown.
            return( 0 );
        }
    }

    // Splits the file part at '?' into DN, scope and extensions; empty parts are null
    private String[] splitFilename(
        String fileString )
    {
        // Example: /Org/Obj?sub gives {/Org/Obj, sub, null} and /Org/Obj??x gives {/Org/Obj, null,
        // x}. A part between two '?' that is empty becomes null, but a trailing one as in
        // /Org/Obj? becomes the empty string, and text after a third '?' is not kept.
        String[] result = { null, null, null };
        int elementIndex = 0;
        int fileStringIndex = 0;
        for( elementIndex = 0; elementIndex < result.length; ++elementIndex )
        {
            int nextStartIndex = fileString.indexOf( '?', fileStringIndex );
            if( nextStartIndex == -1 )
            {
                result[ elementIndex ] = fileString.substring( fileStringIndex );
                break;
            }
            if( fileStringIndex == nextStartIndex )
            {
                // No data
                result[ elementIndex ] = null;
            }
            else
            {
                result[ elementIndex ] = fileString.substring( fileStringIndex, nextStartIndex );
            }
            fileStringIndex = nextStartIndex + 1;
        }
        return( result );
    }

    public void connect() throws IOException
    {
        if( !connected )
        {
            // vnd.nds.xds://host/dn?scope?extens
            URL thisUrl = getURL();
            // Stays 0, the base scope, when the URL has no scope part.
            int scope = 0;

            JCContext baseContext = null;

            String[] components = splitFilename( thisUrl.getFile() );
            String host = thisUrl.getHost();

            String ndsDN = "";
            if( components[0] != null )
            {
                String xdsDN = decodeURL( components[ 0 ] );
                ndsDN = xdsDN;
            }
            if( components[1] != null )
            {
                String scopeStr = decodeURL( components[ 1 ] );
                // The empty string counts as base because splitFilename yields it for a trailing
                // '?'; any other unknown word throws MalformedURLException before any directory
                // work starts.
                if( scopeStr.equals( SCOPE_BASE ) || scopeStr.equals( "" ) )
                    scope = 0;
                else if( scopeStr.equals( SCOPE_ONE ) )
                    scope = 1;
                else if( scopeStr.equals( SCOPE_SUB ) )
                    scope = 2;
                else
                    throw( new MalformedURLException() );
            }

            // Extensions are decoded but not otherwise used
            if( components[2] != null )
            {
                decodeURL( components[ 2 ] );
            }

            // Construct the path portion from host and file
            if( host != null && host.length() != 0 )
            {
                String decodedHost = decodeURL( host );
                ndsDN = "/" + decodedHost + ndsDN;
            }
            else
            {
                if( ndsDN.charAt( 0 ) == '/' )
                    ndsDN = ndsDN.substring( 1 );
            }

            // The fragment holds a comma separated list of attribute names
            String filterString = thisUrl.getRef();
            String attributeNames[] = null;
            
            if( filterString != null && filterString.length() != 0 )
            {
                // Names are decoded after splitting, so a %2C inside a name stays part of that
                // name; StringTokenizer skips empty tokens, so a,,b yields two names.
                StringTokenizer st = new StringTokenizer( filterString, "," );
                int count = st.countTokens();
                attributeNames = new String [ count ];
                for( int i = 0; i < count; i++ )
                    attributeNames[ i ] = decodeURL( st.nextToken() );
            }
           
            
            try
            {
                JCContext threadBaseContext = getThreadBaseContext();
                if( threadBaseContext != null )
                {
                    // The thread's context is duplicated so the delimiter setting and the later
                    // free touch only the copy.
                    baseContext = threadBaseContext.duplicate();
                    baseContext.setBaseDN( null, DELIMITERS );
                }
                else
                    baseContext = new JCContext( 0, null, DELIMITERS );

                Element outputElement = NdsDtd.createDoc( "output" );
                NDSReader.readObjects( baseContext, ndsDN, null, attributeNames, scope, outputElement, null, null, null );
                // readObjects fills the output element made just above, and its owner document
                // becomes urlDoc; connected is set only after that, so a failed read leaves the
                // connection unconnected.
                urlDoc = outputElement.getOwnerDocument();
                connected = true;
            }
            catch( Exception e )
            {
                // Every exception from the read, runtime ones included, reaches the caller as an
                // IOException carrying its text.
                throw( new IOException( e.toString() ) );
            }
            finally
            {
                if( baseContext != null )
                {
                    // Freed on success as well as failure; only the document is kept after
                    // connect.
                    baseContext.free();
                    baseContext = null;
                }
            }
        }
    }

}
