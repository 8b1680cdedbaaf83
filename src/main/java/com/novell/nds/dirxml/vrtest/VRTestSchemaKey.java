/*
 * Keyword valid only at schema level, marked by VRTestSchemaKeyword.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestSchemaKey
    extends VRTestKeyword
    implements VRTestSchemaKeyword
{
    VRTestSchemaKey(String aValue)
    {
        super(aValue);
    }
}
