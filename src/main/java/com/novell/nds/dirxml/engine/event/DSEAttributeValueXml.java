package com.novell.nds.dirxml.engine.event;

/**
 * Attribute value that can be told whether to interpret its content as XML.
 */
public interface DSEAttributeValueXml extends DSEAttributeValue
{
    /**
     * Tells the value whether its content should be read as XML rather than as plain text.
     */
    public void setInterpretAsXml(boolean interpretAsXml);
}
