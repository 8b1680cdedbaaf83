/*
 * Token holding quoted text; getString casts the stored value back.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestStringToken
    extends VRTestToken
{
    VRTestStringToken(String value)
    {
        super(value);
    }

    String getString()
    {
        return (String) value;
    }
}
