/*
 * Reports whether case matters; VRTestSchema implements it from its parsed flag.
 */
package com.novell.nds.dirxml.vrtest;

interface VRTestMetaData
{
        boolean isCaseSensitive();
}
