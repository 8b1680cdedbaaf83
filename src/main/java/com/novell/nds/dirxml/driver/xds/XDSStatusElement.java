/*
 * Wraps a "status" element that reports an outcome with a level, optional type and event ID, text,
 * a description, parameter options, embedded documents and exceptions. Parsing reads level and
 * type, collects text through passText and keeps a "description" child, and validation then
 * requires a recognised level. Writers build DOM children directly. parametersAppend renders a
 * Parameter map as an "options" tree, and documentAppend embeds a printed copy of another XML
 * document after SuppressContent has replaced sensitive content with comments. exceptionAppend
 * adds an exception element. compareTo orders status elements by level.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.xml.dom.DOMQuery;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XDSStatusElement extends ElementImpl
                              implements TextParent,
                                         Comparable
{
    /**
     * Raw "level" attribute text, kept so validate can report an unrecognised value verbatim.
     */
    private String level;
    /**
     * Parsed form of level; null when the attribute is missing or StatusLevel.getLevel gives no
     * match.
     */
    private StatusLevel statusLevel;

    private StatusType statusType;

    private DescriptionElement description;

    private String text;

    private static final String TAG_DOCUMENT = "document";
    private static final String COMMENT_SUPPRESSED = "content suppressed";

    /**
     * Matches any element with is-sensitive="true" and any password or old-password element,
     * anywhere in the document.
     */
    private static final String SENSITIVE_XPATH[] = {
        "//*[@is-sensitive = 'true']",
        "//password",
        "//old-password",
    };

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    XDSStatusElement(Element statusElement,
                     DocumentImpl xdsDoc)
        throws XDSParseException
    {
        super(statusElement, xdsDoc);

        init();
        parseAttributes();
        parseChildNodes();
        validate();
    }

    XDSStatusElement(DocumentImpl xdsDoc,
                     Element parentElement)
    {
        super(xdsDoc, parentElement, "status"); // Internally create
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        level = null;
        statusLevel = null;

        statusType = null;

        description = null;

        text = "";

        anyContent = true;
    }

    protected void passText(String text)
        throws XDSParseException
    {
        this.text = this.text + text;
    }

    private void validate()
        throws XDSParseException
    {
        if (document.validate) {
            // Two failure cases: a present but unrecognised value, e.g. level="bogus", gives
            // BadAttributeValue with that text; an absent attribute gives the missing-attribute
            // error.
            if (statusLevel == null) {

                if (level != null) {

                    throw new XDSParseException(
                        Errors.BadAttributeValue(
                            "level", level));
                }
                throwMissingAttributeException("level");
            }
        }
    }

    //---------------------------------------------------------------------
    // XML Parsing
    //---------------------------------------------------------------------

    private void parseAttributes()
        throws XDSParseException
    {
        level =
            attributeValueGet("level");

        statusLevel = StatusLevel.getLevel(level);

        statusType =
            StatusType.Lookup(attributeValueGet("type"));
    }

    protected ElementImpl parseChildElement(Element childElement,
                                            String tagName,
                                            int elementIndex,
                                            int noOfDomChildren)
        throws XDSParseException
    {
        ElementImpl nextChild = null;

        // Element ::= DescriptionElement?

        if ("description".compareTo(tagName) == 0) {

            nextChild = new DescriptionElement(childElement,
                                               document);
            // A later description replaces an earlier one; there is no duplicate check.
            description = (DescriptionElement)nextChild;
        }
        return nextChild;
    }

    //---------------------------------------------------------------------
    // Extractors
    //---------------------------------------------------------------------

    public String extractText()
    {
        return Lib.TextParent_text(this, text);
    }

    public StatusType getType()
    {
        Lib.CheckContext(document.context, 0);

        return statusType;
    }

    public StatusLevel getLevel()
    {
        Lib.CheckContext(document.context, 0);

        return statusLevel;
    }

    public String getEventID()
    {
        return Lib.GetAttributeValue(this,
                                     "event-id");
    }

    public DescriptionElement descriptionElementExtract()
    {
        Lib.CheckContext(document.context, 0);

        return description;
    }

    public String descriptionTextExtract()
    {
        return Lib.GetText(this, description);
    }

    //---------------------------------------------------------------------
    // Mutators
    //---------------------------------------------------------------------

    public void setLevel(StatusLevel level)
    {
        if (level != null) {
          // Writes the DOM attribute directly; a null level leaves any existing attribute
          // untouched, and statusLevel is not updated.
          element.setAttribute("level", level.toString());
        }
    }

    public void setType(StatusType type)
    {
        // Unlike setLevel, this goes through setAttributeValue with DTDVersion.V1_1.
        setAttributeValue("type", type, DTDVersion.V1_1);
    }

    public void setEventID(String eventID)
    {
        attributeValueSet("event-id", eventID);
    }

    //---------------------------------------------------------------------
    // TextParent
    //---------------------------------------------------------------------

    public void appendText(String text)
    {
        Lib.TextParent_appendText(this, text);
    }

    //---------------------------------------------------------------------
    // Appenders
    //---------------------------------------------------------------------

    public void parametersAppend(Map parameters)
    {
        Lib.CheckParam(parameters, "params");

        // An empty map adds nothing, not even an empty "options" element.
        if (parameters.size() > 0) {

            Document document = domDocument();

            Element options =
                document.createElement("options");

            element.appendChild(options);

            // Only the map's values are rendered; the tag of each element comes from the Parameter
            // itself, not from the map key.
            appendParams(options, parameters.values());
        }
    }

    private void appendParams(Element parent, Collection parameters)
    {
        if (parameters.size() > 0) {

            // Copies into a list and sorts by Parameter's natural ordering, so output order does
            // not depend on the collection's iteration order.
            List params = new ArrayList(parameters.size());
            params.addAll(parameters);
            Collections.sort(params);

            Document document = domDocument();

            for (ListIterator p = params.listIterator(); p.hasNext();) {

                Parameter param = (Parameter)p.next();

                if (param.isStructured()) {

                    // A structured parameter is a chain linked by getNext; each set link becomes
                    // its own element. For example, a chain of three whose middle link is unset
                    // produces two elements.
                    for (; param != null; param = param.getNext()) {

                        if (!param.isSet()) {

                            continue;
                        }

                        Element structured =
                            document.createElement(param.tagName());

                        parent.appendChild(structured);

                        String displayName = param.getDisplayName();
                        if (displayName != null) {

                            structured.setAttribute(
                                "display-name", displayName);
                        }

                        int instanceID = param.getInstanceID();
                        // Negative values mean no instance ID, so 0 and above are written.
                        if (instanceID > -1) {

                            structured.setAttribute(
                                "instance-id",
                                String.valueOf(instanceID));
                        }

                        // Recurses with the new element as parent, so nested parameters nest in
                        // the DOM the same way.
                        appendParams(structured, param.getParameters());
                    }
                }
                else if (param.isScalar()) {

                    List values = param.toList();

                    // A scalar with no values still produces one empty element so the parameter
                    // appears in the output.
                    if (values.isEmpty()) {

                        Element scalar =
                            document.createElement(param.tagName());

                        parent.appendChild(scalar);
                    }
                    else {

                        // One element per value, each repeating the same tag and display-name;
                        // values [a, b] yield two sibling elements.
                        for (ListIterator l = values.listIterator();
                             l.hasNext();) {

                            Object value = l.next();

                            Element scalar = 
                                document.createElement(param.tagName());

                            parent.appendChild(scalar);

                            String displayName = param.getDisplayName();
                            if (displayName != null) {

                                scalar.setAttribute(
                                    "display-name", displayName);
                            }

                            Node node = null;
                            // For content-sensitive parameters the value text never enters the
                            // DOM; a comment stands in its place.
                            if (param.isContentSensitive()) {

                                node = document.createComment(
                                    "content suppressed!");
                            }
                            else {

                                node = document.createTextNode(value.toString());
                            }
                            scalar.appendChild(node);
                        }
                    }
                }
            }
        }
    }

    public void descriptionAppend(String text)
    {
        Lib.CheckContext(document.context, 1);

        // Text that fails Lib.IsValue adds no description element.
        if (Lib.IsValue(text)) {

            DescriptionElement description =
                new DescriptionElement(document, element);

            description.appendText(text);
        }
    }

    public void documentAppend(XmlDocument document)
    {
        if (document == null) {

            return;
        }
        StringWriter writer = new StringWriter();

        // Suppression runs on a clone, so the caller's document is not altered; the parameter is
        // then reassigned to that suppressed copy.
        document = SuppressContent(new XmlDocument(
            DOMUtil.cloneDocument(document.getDocument())));

        try {

            DOMUtil.printDocumentWithFormat(writer,
                                            document.getDocument());

            // The parameter named document shadows the field, so this.document.document reaches
            // this element's own DOM to create the node.
            Element doc =
                this.document.document.createElement(TAG_DOCUMENT);

            element.appendChild(doc);

            // xml:space="preserve" tells XML processors to keep the whitespace of the formatted
            // printout.
            doc.setAttribute("xml:space", "preserve");

            // The printed document is stored as one text node, so it appears escaped inside
            // "document" rather than as child elements.
            doc.appendChild(doc.getOwnerDocument().createTextNode(
                writer.toString()));
        }
        catch (IOException e) {
            // Should never happen
        }
    }

    /**
     * Replaces the content of every element that is marked sensitive or
     * holds a password or old password with a comment.
     */
    static XmlDocument SuppressContent(XmlDocument input)
    {
        Document document = input.getDocument();

        // Each XPath is compiled and evaluated separately against the current state of the tree.
        for (int i=0; i<SENSITIVE_XPATH.length; i++) {

            try {

                DOMQuery query =
                    new DOMQuery(SENSITIVE_XPATH[i]);

                NodeSet set =
                    query.evaluate(document.getDocumentElement());

                for (Node suppress=set.first();
                     suppress!=null;
                     suppress=set.next()) {

                    Node parent = suppress.getParentNode();

                    // The document element has no element parent and is skipped by this check.
                    if (parent != null) {

                        // A shallow clone keeps the tag and attributes but drops the children, so
                        // <password>x</password> becomes <password><!--content
                        // suppressed--></password>.
                        Node element = suppress.cloneNode(false);

                        Node comment =
                            suppress.getOwnerDocument().createComment(
                                COMMENT_SUPPRESSED);

                        element.appendChild(comment);

                        parent.replaceChild(element, suppress);
                    }
                }
            }
            catch(XPathEvaluationException e) {
                // Broken xpath syntax
                throw new RuntimeException("Broken XPATH expression.");
            }
        }
        // The input's own Document was modified in place; the returned wrapper holds that same
        // Document.
        return new XmlDocument(document);
    }

    /**
     * Convenience method.
     * @see XDSStatusElement#exceptionAppend(Throwable,boolean)
     */
    public void exceptionAppend(Exception e, boolean appendStackTrace)
    {
        // The cast selects the Throwable overload, so both entry points share one implementation.
        exceptionAppend((Throwable)e, appendStackTrace);
    }

    public void exceptionAppend(Throwable t, boolean appendStackTrace)
    {
        if (t != null) {

            ExceptionElement exception =
                new ExceptionElement(document, element);

            // Records the fully qualified class name of the throwable, e.g. java.io.IOException.
            exception.attributeValueSet(
                "class-name", t.getClass().getName());

            exception.messageAppend(t);

            // The message is always added for a non-null throwable; the stack trace only when
            // requested.
            if (appendStackTrace) {

                exception.stackTraceAppend(t);
            }
        }
    }

    //--------------------------------------------------------------------
    // Compare Interface
    //--------------------------------------------------------------------

    /**
     * Compares this object's level with the level of the status element
     * passed in.
     * @param o the XDSStatusElement to compare with
     * @return <code>-1</code> if the input is null, <code>1</code> if this
     * object has no level, otherwise the result of comparing this object's
     * level with the passed element's level.
     */
    public int compareTo(Object o)
    {
        int result = -1;
        // A null argument gives -1.
        if(o == null)
            result = -1;
        else if(statusLevel == null) {
            // A status without a level sorts after one with a level
            result = 1;
        }
        else {
        	// An argument that is not an XDSStatusElement throws ClassCastException here.
        	XDSStatusElement status = (XDSStatusElement)o;
            StatusLevel level = status.getLevel();
            // Ordering follows StatusLevel's own compareTo on the two levels.
            result = statusLevel.compareTo(level);
        }

        return result;
    }
}
