package com.novell.nds.dirxml.vrtest;

// Marks keywords that are valid at schema level.
interface VRTestSchemaKeyword {}
