package com.novell.nds.dirxml.vrtest;

/**
 *
 * A VRTest attribute keyword.
 * Preferred over using a string or integer.
 *
 * @exclude
 */
interface VRTestAttributeKeyword
{
}
