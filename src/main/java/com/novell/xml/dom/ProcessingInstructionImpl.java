/*
 * getData and setData read and write the nodeValue field inherited from NodeImpl directly, and
 * getTarget returns the name that was passed to the constructor.
 */
package com.novell.xml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Processing instruction: the target is the node name, the data the node value.
 */
public class ProcessingInstructionImpl extends NodeImpl
    implements ProcessingInstruction
{
    public short getNodeType()
        { return Node.PROCESSING_INSTRUCTION_NODE; }

    public String getTarget()
        { return getNodeName(); }

    public String getData()
        { return nodeValue; }

    public void setData(String data) throws DOMException
    {
        // The check runs before the write, so if gateModify throws, the old data stays.
        gateModify();
        nodeValue = data;
    }

    // constructor

    protected ProcessingInstructionImpl(DocumentImpl document,
                                        String target, String data)
    {
        super(document, target, data);
    }
}
