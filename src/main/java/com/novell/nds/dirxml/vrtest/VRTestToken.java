/*
 * Base token storing its value as Object; subclasses cast it back.
 */
package com.novell.nds.dirxml.vrtest;

abstract class VRTestToken
{
    protected Object value;

    protected VRTestToken(Object aValue)
    {
        this.value = aValue;
    }
}
