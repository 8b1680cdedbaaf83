/*
 * Builds an "exception" element under a parent element and fills it from a Throwable.
 * messageAppend adds a "message" child holding the throwable's message, and stackTraceAppend adds
 * a "stack-trace" child holding its stack trace as text. A null throwable, or text that
 * Lib.IsValue rejects, adds nothing. Each call appends a new child, so repeated calls produce
 * repeated elements.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.xds.util.XDSUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * A <code>exception</code> element.
 * This class exists to provide <code>message</code> and 
 * <code>stack-trace</code> elements as childNodes of an <code>exception</code> element.
 */
public class ExceptionElement extends ElementImpl {

    public ExceptionElement(DocumentImpl myDocument, Element myParentElement) {
        super(myDocument, myParentElement, "exception");
    }

    public void messageAppend(Throwable t) {
        if (t == null) {
            return;
        }
        
        Document doc = this.document.domDocument();
        String message = t.getMessage();

        if(Lib.IsValue(message))
        {
	        // The child and its text node are created by the same DOM document that owns this
	        // element, which DOM requires before they can be appended.
	        Element messageElement = doc.createElement("message");
	        this.element.appendChild(messageElement);
	        Text text = doc.createTextNode(message);
	        messageElement.appendChild(text);
        }
    }		

    public void stackTraceAppend(Throwable t) {
        if (t == null) {
            return;
        }
        
        String message = XDSUtil.getStackTrace(t);
        
        if(Lib.IsValue(message))
        {
	        Document doc = this.document.domDocument();
	        Element stackTrace = doc.createElement("stack-trace");
	        this.element.appendChild(stackTrace);
	        Text text = doc.createTextNode(message);
	        stackTrace.appendChild(text);
        }
    }		
}
