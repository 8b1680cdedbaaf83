package com.novell.xml.dom;

import org.w3c.dom.DOMException;

/** 
* Implementation of DOMException 
*
*/
class DOMExceptionImpl extends DOMException {
    
    /** Create a DOMExceptionImpl based on the error code. */
    DOMExceptionImpl(short code, String message) {
        super(code, message);
    }
}
