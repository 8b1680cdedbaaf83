/*
 * Token wrapping a VRTestKeyword; getKeyword casts the stored value back.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestKeywordToken
    extends VRTestToken
{
    VRTestKeywordToken(VRTestKeyword keyword)
    {
        super(keyword);
    }

    VRTestKeyword getKeyword()
    {
        return (VRTestKeyword) value;
    }
}
