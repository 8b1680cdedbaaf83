package com.novell.xml.dom;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

/**
 * Comment node whose content is held in nodeValue from CharacterDataImpl.
 */
public class CommentImpl extends CharacterDataImpl implements Comment
{
    /**
    * Name of this node, depending on its node type
    * @return The value <code>"#comment"</code>
    */
    public String getNodeName()
    {
        return "#comment";
    }

    /**
     * DOMtoSAX passes comments only to a DocumentCommentHandler; any other document handler never
     * sees them.
     */
    public short getNodeType() { return Node.COMMENT_NODE; }

    protected CommentImpl(DocumentImpl owner, String data)
    {
        super(owner, data);
    }
}
