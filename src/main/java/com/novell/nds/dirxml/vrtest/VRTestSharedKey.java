/*
 * Keyword such as NAME, allowed at schema, class and attribute level.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestSharedKey
    extends VRTestKeyword
    implements VRTestSchemaKeyword, VRTestClassKeyword, VRTestAttributeKeyword
{
    VRTestSharedKey(String aValue)
    {
        super(aValue);
    }
}
