/*
 * Interns modes by expanded name: create returns the single Mode stored for a name in a static
 * map, creating and numbering it on the first request. DEFAULT_MODE gets number 0, ANY_MODE gets
 * 1, and later modes count up from 2. Neither constant is put in the map, so calling create with
 * their names makes a separate Mode.
 */
package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;

import java.util.HashMap;

public final class Mode
{
    public static final Mode DEFAULT_MODE = new Mode( new ExpandedQName( "", "#unnamed" ) );

    public static final Mode ANY_MODE = new Mode( new ExpandedQName( "", "*" ) );

    public static Mode create( ExpandedQName name )
    {
        Mode mode = (Mode)hashMap.get( name );

        if( mode == null ) {
            mode = new Mode( name );
            hashMap.put( name, mode );
        }

        return mode;
    }

    public ExpandedQName getName() { return name; }

    public int getNumber() { return number; }

    private Mode( ExpandedQName name )
    {
        this.name = name;
        number = nextNumber++;
    }

    private ExpandedQName name;
    private int number;

    private static final HashMap hashMap = new HashMap();
    // no initializer: it would reset the counter after DEFAULT_MODE and ANY_MODE are numbered
    private static int nextNumber;
}
