/*
 * Number token parsed with Double; malformed text such as "." throws NumberFormatException.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestRealToken
    extends VRTestToken
{
    VRTestRealToken(String doubleString)
    {
        super(new Double(doubleString));
    }

    double getDouble()
    {
        return ((Double) value).doubleValue();
    }
}
