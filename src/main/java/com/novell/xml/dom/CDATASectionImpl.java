package com.novell.xml.dom;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;

/**
 * CDATA section: a text node that is written as <code>&lt;![CDATA[...]]&gt;</code>.
 */
public class CDATASectionImpl extends TextImpl implements CDATASection
{
    /**
    * Name of this node, depending on its node type
    * @return The value <code>"#cdata-section"</code>
    */
    public String getNodeName()
    {
        return "#cdata-section";
    }

    /**
     * DOMtoSAX reports this type through characters, exactly like a text node, so its SAX events
     * carry no CDATA marking.
     */
    public short getNodeType() { return Node.CDATA_SECTION_NODE; }

    protected CDATASectionImpl(DocumentImpl owner, String data)
    {
        super(owner, data);
    }
}
