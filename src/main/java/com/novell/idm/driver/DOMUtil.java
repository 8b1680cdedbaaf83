package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.xds.util.XDSUtil;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Element;

/**
 * <p>The <code>DOMUtil</code> class gathers the string and DOM helpers the
 * driver uses; they forward to the library's own.</p>
 */
class DOMUtil
{
    /**
     * <p>Returns <code>true</code> if the string is null or empty.</p>
     */
    static boolean noValue( String s )
    {
        // Both null and "" give true, so callers need no null check of their own before calling
        // this.
        return XDSUtil.noValue( s );
    }

    /**
     * <p>Returns the text of the element's immediate text children ("" if
     * it has none).</p>
     */
    static String getChildText( Element element )
    {
        // Only immediate text children count; text inside nested child elements is not part of the
        // result.
        return XdsUtil.getChildText( element );
    }
}
