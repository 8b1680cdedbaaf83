package com.novell.xsl.extensions.exslt;

import com.novell.xsl.extensions.functions.nxslNodeSet;

/**
 * <code>exslNodeSet</code> is a convenience class.  Virtually all the work
 * is done in nxslNodeSet.
 *
 * @exclude
 */
public class exslNodeSet extends nxslNodeSet
{
    /**
     * Same behaviour as nxsl:node-set, only bound to the EXSLT common namespace instead.
     */
    public exslNodeSet()
    {
	super(ExsltFunctions.EXSL_COMMON_NAMESPACE);
    }
}
