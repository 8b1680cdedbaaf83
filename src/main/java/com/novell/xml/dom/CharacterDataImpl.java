package com.novell.xml.dom;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

/**
* This is the superclass for lengthy character data, such as
* comments and text data.  It supports the appropriate DOM CharacterData
* and Child interfaces.  As with other Node types, it should not
* have both its children and its data set.
 *
*/

public abstract class CharacterDataImpl extends NodeImpl implements CharacterData {    
    
    // ---------------------------------------------------------------------------
    // CharacterData methods
    
    /** Return the data in this node. */
    public String getData() throws DOMException {
        return nodeValue;
    }
    
    /** Set the data in this node. */
    public void setData(String data) throws DOMException {
        gateModify();
        nodeValue = data;
    }
    
    /** Return the data length in this node. */
    public int getLength() {
        // This is never null because the constructor replaces null data with "".
        return nodeValue.length();
    }
    
    /** Return a substring of this node's data. */
    public String substringData(int offset, int count) throws DOMException {
        String currentData = nodeValue;
        int len = getLength();
        // Offset may equal the length, which yields an empty string. A count
        // running past the end is clipped.
        if (offset < 0 || count < 0 || offset > len) {
            throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, null);
        }
        
        // offset+count can overflow for a huge count, giving a negative endPos and a substring
        // exception.
        int endPos = Math.min(offset+count, len);
        return currentData.substring(offset, endPos);
    }
    
    /** 
    * Appends the string to this node's data.
    * @param str node data.
     * @throws DOMException
     */
    public void appendData(String str) throws DOMException {
        gateModify();
        nodeValue = nodeValue.concat(str);
    }
    
    /** 
    * Insert a string in to this node's data.
    * @param offset insert position.
    * @param str node data.
     * @throws DOMException
     */
    public void insertData(int offset, String str) throws DOMException {
        gateModify();
        String currentData = nodeValue;
        int len = currentData.length();
        // Offset may equal the length, which means appending.
        if (offset < 0 || offset > len) {
            throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, null);
        }
        if (offset == 0) {
            nodeValue = str.concat(currentData);
        } else if (offset == len) {
            nodeValue = currentData.concat(str);
        } else {
            StringBuffer buf = new StringBuffer();
            buf.append(currentData.substring(0,offset));
            buf.append(str);
            buf.append(currentData.substring(offset, len));
            nodeValue = buf.toString();
        }
    }
    
    /** 
    * Delete a piece of this node's data.
    *
     * @param offset delete position.
     * @param count amount of data to delete.
     * @throws DOMException
     */
    public void deleteData(int offset, int count) throws DOMException {
        gateModify();
        String currentData = nodeValue;
        int len = getLength();
        // As in substringData, offset == len is allowed here and deletes nothing.
        if (offset < 0 || count < 0 || offset > len) {
            throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, null);
        }
        int endPos = Math.min(offset+count, len);
        
        StringBuffer buf = new StringBuffer();
        buf.append(currentData.substring(0,offset));
        buf.append(currentData.substring(endPos,len));
        nodeValue = buf.toString();
    }
    
    /** 
    * Replace the contennts of this node's data.
    *
    * @param offset replace position.
    * @param count length of text to replace.
    * @param str new text replacement.
     * @throws DOMException
     */
    public void replaceData(int offset, int count, String str) throws DOMException {
        gateModify();
        String currentData = nodeValue;
        int len = getLength();
        if (offset < 0 || count < 0 || offset > len) {
            throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, null);
        }
        // The replaced span is clipped at the end of the data. The same overflow risk applies for
        // a huge count.
        int endPos = Math.min(count+offset, len);
        
        StringBuffer buf = new StringBuffer();
        buf.append(currentData.substring(0,offset));
        buf.append(str);
        buf.append(currentData.substring(endPos,len));
        nodeValue = buf.toString() ;
    }
    
    // ---------------------------------------------------------------------------
    // Implementation methods
    
    /**
    * Construct a node.
    * @param data a parameter of string.
    */
    protected CharacterDataImpl(DocumentImpl owner, String data) {
        super(owner, null, data);
        if (nodeValue == null) {
            nodeValue = new String("");
        }
    }
}
