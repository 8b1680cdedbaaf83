/*
 * Returns a new HahaURLConnection for each URL; nothing is opened until that connection connects.
 */
package com.novell.nds.dirxml.engine.url.vnd.nds.haha;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
    public URLConnection openConnection( URL url ) throws IOException
    {
        return( new HahaURLConnection( url ) );
    }
}
