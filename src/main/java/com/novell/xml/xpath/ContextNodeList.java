/*
 * Iteration contract for node lists built while evaluating a step: first() restarts, next()
 * advances and returns null at the end, position() and count() report progress and total, order()
 * gives one of the order constants below, and a mark from getMark() lets a caller rewind with
 * returnToMark().
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public interface ContextNodeList
{

    public abstract Node first()
        throws XPathEvaluationException;

    public abstract Node next()
        throws XPathEvaluationException;

    public abstract int count()
        throws XPathEvaluationException;

    public abstract int position();

    public abstract int order();

    public abstract ContextListMark getMark();

    public abstract Node returnToMark(ContextListMark contextlistmark);

    public static final int DOCUMENT_ORDER = 1;
    public static final int REVERSE_DOCUMENT_ORDER = 2;
    public static final int UNKNOWN_ORDER = 3;
}
