package com.novell.xml.xpath;

import org.w3c.dom.Node;

public interface NodeTest {
    //Can't throw any exceptions from this method
    boolean evaluate(Node node);
}
