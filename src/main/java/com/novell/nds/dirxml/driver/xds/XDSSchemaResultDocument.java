/*
 * Represents an "output" document carrying schema results, built either by parsing existing XML or
 * empty for writing. Parsing constructors run init and then parseChildNodes, where
 * parseChildElement turns each "schema-def" child into an XDSSchemaDefElement and remembers the
 * first one for schemaDefElement. Writing goes through the appenders, which add schema-def, source
 * and status children, while toXML and empty delegate to Lib helpers. validate reparses the
 * underlying DOM document at strict level and discards the result, so it only throws or returns.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XDSSchemaResultDocument extends DocumentImpl
                                     implements WriteableDocument,
                                                StatusDocument
{
    /**
     * First schema-def child seen while parsing; null when there was none or when the document was
     * constructed empty.
     */
    private XDSSchemaDefElement schemaDef;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    private XDSSchemaResultDocument(Document document,
                                    ValidationLevel validate)
        throws XDSParseException
    {
        // Reached only from validate, which passes the validation level it wants the reparse to
        // use.
        super(document, "output", 1,
              validate);
        init();
        parseChildNodes();
    }

    XDSSchemaResultDocument(XmlDocument xdsXML)
        throws XDSParseException
    {
        // Parses caller-supplied XML at the default read validation level.
        super(xdsXML,
              "output",
              0,
              DEFAULT_READ_VALIDATION_LEVEL);
        init();
        parseChildNodes();
    }

    public XDSSchemaResultDocument()
    {
        // Creates an empty document for writing, with the current NDS and DTD versions.
        super("output",
              1,
              NDSVersion.CURRENT,
              DTDVersion.CURRENT);
    }

    public XDSSchemaResultDocument(DTDVersion dtdVersion)
    {
        // Same as the no-argument constructor, but the caller chooses the DTD version.
        super("output",
              1,
              NDSVersion.CURRENT,
              dtdVersion);
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        schemaDef = null;
    }

    //---------------------------------------------------------------------
    // XML Parsing
    //---------------------------------------------------------------------

    XDSSchemaDefElement schemaDefElement()
    {
        Lib.CheckContext(context, 0);

        return schemaDef;
    }

    protected ElementImpl parseChildElement(Element childElement,
                                            String tagName,
                                            int elementIndex,
                                            int noOfDomChildren)
       throws XDSParseException
    {
        ElementImpl nextChild = null;

        // Element     ::= SchemaDefElement?

        if ("schema-def".compareTo(tagName) == 0) {

            nextChild = new XDSSchemaDefElement(childElement,
                                                this);

            // Only the first schema-def is kept; later ones are still parsed, and so validated,
            // and returned as children, but schemaDefElement never returns them.
            if (schemaDef == null) {

                schemaDef = (XDSSchemaDefElement)nextChild;
            }
        }
        return nextChild;
    }

    //---------------------------------------------------------------------
    // Appenders
    //---------------------------------------------------------------------

    public XDSSchemaDefElement appendSchemaDefElement()
    {
        Lib.CheckContext(context, 1);

        // The appended element is not stored in schemaDef, so schemaDefElement keeps returning the
        // parsed value.
        return new XDSSchemaDefElement(this, ioElement);
    }

    public XDSSourceElement appendSourceElement()
    {
        // The current source field goes into the helper and its result is stored back, so later
        // calls work with that result.
        source =
            Lib.WriteableDocument_appendSourceElement(this, source);

        return source;
    }

    public XDSStatusElement appendStatusElement()
    {
        return Lib.StatusDocument_appendStatusElement(this);
    }

    //---------------------------------------------------------------------
    // DOM Integration
    //---------------------------------------------------------------------

    public void validate()
        throws XDSParseException
    {
        // Re-parsing with strict validation performs such validation.

        new XDSSchemaResultDocument(document, ValidationLevel.STRICT);
    }

    public XmlDocument toXML()
    {
        return Lib.WriteableDocument_toXML(this);
    }

    public void empty()
    {
        Lib.WriteableDocument_setEmpty(this);
    }
}
