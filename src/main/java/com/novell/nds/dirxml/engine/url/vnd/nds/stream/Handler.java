package com.novell.nds.dirxml.engine.url.vnd.nds.stream;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens a connection to a stream attribute; the URL for a stream attribute has the form:
 *
 * <br>
 * vnd.nds.stream://<i>host-DN</i>/<i>object-DN</i>#[<i>attribute</i>]
 * <br>
 * The default DN syntax is: /Tree/Context/Part/Part ...  <br>
 * DNs are interpreted relatively with respect to a context established for a
 * given thread by the NDSURLConnection.setThreadBaseContext method.
 * If no attribute is given, XmlData is used.
 *
 */
public class Handler extends java.net.URLStreamHandler
{
    /**
     * Each open creates a new, unconnected connection; connect happens on first read.
     */
    public URLConnection openConnection( URL url ) throws IOException
    {
        return( new StreamURLConnection( url ) );
    }
}
