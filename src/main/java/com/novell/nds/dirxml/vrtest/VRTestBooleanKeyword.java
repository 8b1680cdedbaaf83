package com.novell.nds.dirxml.vrtest;

/**
 * VRTestBooleanKeyword - <code>VRTestBooleanKeyword</code> is an interface that
 * represents a boolean keyword from a VRTest schema.  Its purpose is solely to
 * aid in parsing.
 */
interface VRTestBooleanKeyword {

}
