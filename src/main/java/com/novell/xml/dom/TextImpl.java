package com.novell.xml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Text node whose content is held in nodeValue from CharacterDataImpl.
 */
public class TextImpl extends CharacterDataImpl implements Text
{

    /**
    * Name of this node, depending on its node type
    * @return The value <code>"#text"</code>
    */
    public String getNodeName()
    {
        return "#text";
    }
    /**
    * Indicates whether this node is of type ELEMENT_NODE, ATTRIBUTE_NODE,
    * TEXT_NODE, CDATA_SECTION_NODE, ENTITY_REFERENCE_NODE, ENTITY_NODE,
    * PROCESSING_INSTRUCTION_NODE, COMMENT_NODE, DOCUMENT_NODE,
    * DOCUMENT_TYPE_NODE, DOCUMENT_FRAGMENT_NODE, or NOTATION_NODE.
    *
    * @return The type of this node <code>TEXT_NODE</code>
    */
    public short getNodeType() { return Node.TEXT_NODE; }

    /**
    * Breaks this node into two nodes at the specified offset,
    * keeping both in the tree as siblings. After being split,
    * this node will contain all the content up to the offset point. And a
    * new node of the same type, which is inserted as the next
    * sibling of this node, will contain all the content at and after the
    * offset point.
    *
    * @param offset The character offset at which to split.
    *
    * @return The new node.
    *
    * @exception DOMException INDEX_SIZE_ERR: Raised if the specified offset
    * is negative or not less than the number of characters in
    * <code>data</code>. NO_MODIFICATION_ALLOWED_ERR: Raised if this node is
    * readonly.
    */
    public Text splitText(int offset) throws DOMException
    {
        // The read-only check comes first, so a read-only node fails with that error even if the
        // offset is also bad.
        gateModify();

        int len = nodeValue.length();

        // An offset equal to the length is rejected, so both halves are always non-empty; for
        // "abcd", offsets 1 to 3 are accepted.
        if (offset < 0 || offset >= len)
        {
            throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, (String) null);
        }

        // The deep clone keeps the node type and owner; it is then cut down to the tail, e.g.
        // "abcd" at 2 gives "cd".
        Text newText = (Text) cloneNode(true);

        newText.deleteData(0, offset);
        // Trims this node to the head, "ab" in that example; len is at least the remaining count,
        // so the delete reaches the end.
        deleteData(offset, len);
        Node parent = getParentNode();
        // A detached node still splits, but the new node is returned without being placed in any
        // tree.
        if (parent != null)
            parent.insertBefore(newText, getNextSibling());
        return newText;
    }

    // DOM Level 3 methods

    public boolean isElementContentWhitespace()
    {
        return false;
    }

    public String getWholeText()
    {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    public Text replaceWholeText(String content) throws DOMException
    {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, null);
    }

    protected TextImpl(DocumentImpl owner, String value)
    {
        super(owner, value);
    }
}
