package com.novell.nds.dirxml.engine.url.vnd.nds.xds;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * An XDS URL reads directory objects and returns them as an XDS document.
 * The URL format is:
 *
 * <br>
 * vnd.nds.xds://<i>host-DN</i>/<i>object-DN</i>[?<i>scope</i>[?<i>extensions</i>]]#[<i>attribute-list</i>]
 * <br>
 * where scope is base, one or sub and the attribute list is comma separated.
 *
 */
public class Handler extends URLStreamHandler
{
    /**
     * Scope and extensions come from '?' parts of the file, attributes from the fragment.
     */
    public URLConnection openConnection( URL url ) throws IOException
    {
        return( new XDSURLConnection( url ) );
    }
}
