/*
 * Serves a URL whose file part names a local file, returning its bytes through a stream that
 * undoes a rolling XOR mask. getInputStream calls connect, which opens the file once and wraps it
 * in HahaInputStream; later calls reuse that stream. The decoder keeps a mask and a byte position
 * that every read path, skip, mark and reset must advance or restore together, because each
 * decoded byte sets the mask for the next one.
 */
package com.novell.nds.dirxml.engine.url.vnd.nds.haha;

import com.novell.nds.dirxml.engine.url.NDSURLConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HahaURLConnection extends NDSURLConnection
{
    /**
     * Stays null until connect runs; getInputStream hands out this same instance on every call.
     */
    private InputStream inputStream = null;

    public HahaURLConnection( URL url )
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
        // -1 tells callers the length is unknown; the file size is not looked up.
        return( -1 );
    }

    public void connect() throws IOException
    {
        if( !connected )
        {
            // The URL's file part is used as a file system path without the percent decoding done
            // elsewhere in this package.
            String file = url.getFile();

            inputStream = new HahaInputStream( new FileInputStream( file ) );

            // Set only after the file opened, so a failed open leaves the connection unconnected
            // and a later connect tries again.
            connected = true;
        }
    }

    // Decodes the underlying stream with a rolling XOR mask
    private static class HahaInputStream extends InputStream
    {
        private InputStream is;
        /**
         * Counts decoded bytes since the start of the stream; only its low eight bits feed the
         * mask.
         */
        private int pos = 0;
        /**
         * Mask applied to the first byte; each decoded byte replaces it.
         */
        private int mask = 222;
        /**
         * Snapshot taken by mark and restored by reset.
         */
        private int saveMask;
        private int savePos;

        HahaInputStream( InputStream is )
        {
            this.is = is;
        }

        public int read() throws IOException
        {
            int val = is.read();
            if( val != -1 )
            {
                // Decode, then derive the next mask from the decoded byte: with bit 7 set it is
                // XORed with the low byte of pos, otherwise with 255 minus that. Example at pos 0:
                // decoded 0x3C has bit 7 clear, so the next mask is 0x3C ^ 255 = 0xC3.
                val = val ^ mask;
                mask = val ^
                    ( ( ( val & 0x80 ) != 0 ) ? ( pos & 0xff ) : ( 255 - ( pos & 0xff ) ) );

                // Only a real byte advances pos, so reaching end of stream leaves the decoder
                // state unchanged.
                pos += 1;
            }
            return( val );
        }

        public int read( byte buf[], int off, int len ) throws IOException
        {
            int count = is.read( buf, off, len );
            int limit = off + count;
            // When the source returns -1 or 0 the loop is skipped and that count is returned as
            // is.
            if( count > 0 )
            {
                for( int i = off; i < limit; i++ )
                {
                    buf[ i ] = (byte)( buf[ i ] ^ mask );
                    // The byte is sign extended, but bit 7 is still tested through & 0x80, and the
                    // byte cast on the next step keeps only the low eight bits of the mask.
                    int bufval = buf[ i ];
                    mask = bufval ^
                        ( ( ( bufval & 0x80 ) != 0 ) ? ( pos & 0xff ) : ( 255 - ( pos & 0xff ) ) );

                    pos += 1;
                }
                return( count );
            }
            else
            {
                return( count );
            }
        }

        public int read( byte buf[] ) throws IOException
        {
            // Routed through the ranged read so mask and pos advance for these bytes too.
            return( read( buf, 0, buf.length ) );
        }

        public int available() throws IOException
        {
            return( is.available() );
        }

        public boolean markSupported()
        {
            return( is.markSupported() );
        }

        public synchronized void mark( int readlimit )
        {
            // Mask and pos must be captured with the source mark, or bytes replayed after reset
            // would be decoded with the mask of a later position.
            saveMask = mask;
            savePos = pos;
            is.mark( readlimit );
        }

        public synchronized void reset() throws IOException
        {
            is.reset();
            mask = saveMask;
            pos = savePos;
        }

        public long skip( long param ) throws IOException
        {
            long todo = param;
            int chunkSize = (int)( todo < 2048 ? todo : 2048 );
            int count;
            byte buf[] = new byte [ chunkSize ];
            int toRead = 0;
            while( todo > 0 )
            {
                toRead = (int)( todo < buf.length ? todo : buf.length );
                // Skipping reads and decodes the bytes instead of calling skip on the source, so
                // mask and pos stay in step with what was passed over. Example: skipping 5000
                // reads 2048, 2048, then 904; at end of stream fewer than requested are reported.
                count = read( buf, 0, toRead );
                if( count == -1 )
                    break;
                todo -= count;
            }
            return( param - todo );
        }

        public void close() throws IOException
        {
            is.close();
        }
    }
}
