package com.novell.nds.dirxml.vrtest;

/**
 * VRTestClassKeyword - <code>VRTestClassKeyword</code> is an interface that
 * represents a class keyword from a VRTest schema.  Its purpose is solely to
 * aid in parsing.
 */
interface VRTestClassKeyword {

}
