package com.novell.xsl;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.DocumentImpl;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.StylesheetAssociation;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.Parser;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathConversionException;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xml.xpath.XPathResetCache;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xsl.extensions.JavaInstance;
import com.novell.xsl.parser.StylesheetParser;
import com.novell.xsl.parser.XSLTParserException;
import com.novell.xsl.parser.XsltFunctionLibrary;
import com.novell.xsl.process.AttributeSet;
import com.novell.xsl.process.Context;
import com.novell.xsl.process.Key;
import com.novell.xsl.process.Mode;
import com.novell.xsl.process.ProcessingEnv;
import com.novell.xsl.process.RuleCollection;
import com.novell.xsl.process.StripList;
import com.novell.xsl.process.TopLevelVariableTemplate;
import com.novell.xsl.result.DOMResult;
import com.novell.xsl.result.DOMResultHandler;
import com.novell.xsl.result.DefaultSerializer;
import com.novell.xsl.result.HTMLSerializer;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.result.Serializer;
import com.novell.xsl.result.SerializerOptions;
import com.novell.xsl.result.TextSerializer;
import com.novell.xsl.result.XMLSerializer;
import com.novell.xsl.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The main interface to the XSLT processor. A Stylesheet is constructed with the defining DOM
 * <tt>Document</tt>, and is used to process other documents
 */
public class Stylesheet implements XPathResetRegistrar,
                                   VariableBindings {

    public static final NamespaceName NAMESPACE =
                     new NamespaceName("http://www.w3.org/1999/XSL/Transform");

    public static final String VERSION = "1.0";

    public static final NamespaceName NXSL_NAMESPACE =
                     new NamespaceName("http://www.novell.com/nxsl");

    public static final String EXTENSION_FUNCTION_MAGIC = "http://www.novell.com/nxsl/java/";

    public static final String XSLT_VERSION = "1.0";

    private URL baseURI = null;                         // base URI of the stylesheet
    private Node stylesheetDocument;                       // stylesheet document

    private String id;                                     // stylesheet id
    private boolean isLoaded;                              // stylesheet has been loaded

    private RuleCollection templateRules = new RuleCollection();
    private StripList stripList = new StripList();

    private Map decimalFormatMap = null;                   // map of EN -> symbols for formatting

    // default name for unnamed decimal-format
    private final static ExpandedQName defaultDecimalFormatName =
                              new ExpandedQName(NAMESPACE, "#default#");

    private Map keyMap = null;                             // EQ_Name -> key

    private Map attributeSetMap = null;                    // EQ_Name -> attribute set

    private Map namespaceAliasMap = null;

    private List resetList = new ArrayList();           // List of XPathResetCache instances
    /**
     * Counts process() calls since the last load; from the second call on, caches are reset first.
     */
    private int invocationCount;                           // how many times process() has been called

    private ErrorHandler errorHandler = new DefaultErrorHandler();
    private MessageHandler messageHandler = new DefaultMessageHandler();

    private Context context;

    // EN -> TopLevelVar template
    private Map topLevelVariables = null;

    private List actualParameters = new ArrayList();

    private SerializerOptions serializerOptions = null;
    private int serializerOptionsImportance;    // import precedence of the current options

    private ResultHandler resultHandler = null;
    private java.io.OutputStream serializerStream = null;
    // the media types we will load from <?xml-stylesheet?> PI
    private String [] mimeTypes = SUPPORTED_MIME_TYPES;

    private XmlHook documentHook = null;    // document hook

    /**
     * Passed to every StylesheetParser this class creates, so it must be set before loading.
     */
    private boolean brokenMode = false;                    // broken mode support

    /**
     * Construct an empty stylesheet. Load it later from an XSLT document.
     */
    public Stylesheet() {
        context = new Context(this, new XsltFunctionLibrary());
    }

    /**
     * Construct an empty stylesheet with extension functions and types loaded by the given
     * <tt>ClassLoader</tt>. Load it later from an XSLT document.
     *
     * @param loader classloader used to load classes implementing extension functions and description
     * data
     */
    public Stylesheet(java.lang.ClassLoader loader) {
        context = new Context(this, new XsltFunctionLibrary(loader));
    }

    /**
     * Construct and load a stylesheet defined by a DOM <tt>Document</tt>
     *
     * @param stylesheetDocument the DOM document containing an XSLT stylesheet
     */
    public Stylesheet(Document stylesheetDocument) throws XSLException {
        context = new Context(this, new XsltFunctionLibrary());
        load(stylesheetDocument);
    }

    /**
     * Construct and load a stylesheet defined by a DOM <tt>Document</tt>
     *
     * @param stylesheetDocument the DOM document containing an XSLT stylesheet
     * @param brokenMode if 'true' the stylesheet is set to broken mode
     */
    public Stylesheet(Document stylesheetDocument, boolean brokenMode) throws XSLException {
        context = new Context(this, new XsltFunctionLibrary());
        // Broken mode must be set before load(), which hands it to the stylesheet parser.
        setBrokenMode(brokenMode);
        load(stylesheetDocument);
    }

    /**
     * Construct and load a stylesheet defined by a DOM <tt>Document</tt> with extension functions
     * and types loaded by the given <tt>ClassLoader</tt>.
     *
     * @param stylesheetDocument the DOM document containing an XSLT stylesheet
     * @param loader classloader used to load classes implementing extension functions and description
     * data
     */
    public Stylesheet(Document stylesheetDocument, java.lang.ClassLoader loader)
                        throws XSLException {
        context = new Context(this, new XsltFunctionLibrary(loader));
        load(stylesheetDocument);
    }

    /**
     * Construct and load a stylesheet defined by a DOM <tt>Document</tt> with extension functions
     * and types loaded by the given <tt>ClassLoader</tt>.
     *
     * @param stylesheetDocument the DOM document containing an XSLT stylesheet
     * @param loader classloader used to load classes implementing extension functions and description
     * data
     * @param brokenMode if 'true' the stylesheet is set to broken mode
     */
    public Stylesheet(Document stylesheetDocument, java.lang.ClassLoader loader, boolean brokenMode)
                        throws XSLException {
        context = new Context(this, new XsltFunctionLibrary(loader));
        setBrokenMode(brokenMode);
        load(stylesheetDocument);
    }

    /**
     * Construct and load a stylesheet defined by a DOM <tt>Document</tt>
     *
     * @param stylesheetDocument the DOM document containing an XSLT stylesheet
     * @param baseURI the base URI used to resolve relative references in the stylesheet
     */
    public Stylesheet(Document stylesheetDocument, String baseURI)
            throws XSLException {
        context = new Context(this, new XsltFunctionLibrary());
        // An explicit base URI set before load() takes precedence over the document's own. If it
        // is malformed, the error goes to the default error handler and load() falls back to the
        // document's base URI.
        try {
            setBaseURI(baseURI);
        } catch (java.net.MalformedURLException e) {
            errorHandler.error(e.toString());
        }
        load(stylesheetDocument);
    }

    /**
     * Construct and load a stylesheet defined by a DOM <tt>Document</tt>
     *
     * @param stylesheetDocument the DOM document containing an XSLT stylesheet
     * @param baseURI the base URI used to resolve relative references in the stylesheet
     * @param brokenMode if 'true' the stylesheet is set to broken mode
     */
    public Stylesheet(Document stylesheetDocument, String baseURI, boolean brokenMode)
            throws XSLException {
        context = new Context(this, new XsltFunctionLibrary());
        setBrokenMode(brokenMode);
        try {
            setBaseURI(baseURI);
        } catch (java.net.MalformedURLException e) {
            errorHandler.error(e.toString());
        }
        load(stylesheetDocument);
    }

    /**
     * Construct and load a stylesheet defined by a DOM <tt>Document</tt> with extension functions
     * and types loaded by the given <tt>ClassLoader</tt>.
     *
     * @param stylesheetDocument the DOM document containing an XSLT stylesheet
     * @param baseURI the base URI used to resolve relative references in the stylesheet
     * @param loader classloader used to load classes implementing extension functions and description
     * data
     */
    public Stylesheet(Document stylesheetDocument, String baseURI, java.lang.ClassLoader loader)
            throws XSLException {
        context = new Context(this, new XsltFunctionLibrary(loader));
        try {
            setBaseURI(baseURI);
        } catch (java.net.MalformedURLException e) {
            errorHandler.error(e.toString());
        }
        load(stylesheetDocument);
    }

    /**
     * Construct and load a stylesheet defined by a DOM <tt>Document</tt> with extension functions
     * and types loaded by the given <tt>ClassLoader</tt>.
     *
     * @param stylesheetDocument the DOM document containing an XSLT stylesheet
     * @param baseURI the base URI used to resolve relative references in the stylesheet
     * @param loader classloader used to load classes implementing extension functions and description
     * data
     * @param brokenMode if 'true' the stylesheet is set to broken mode
     */
    public Stylesheet(Document stylesheetDocument, String baseURI, java.lang.ClassLoader loader,
                        boolean brokenMode)
            throws XSLException {
        context = new Context(this, new XsltFunctionLibrary(loader));
        setBrokenMode(brokenMode);
        try {
            setBaseURI(baseURI);
        } catch (java.net.MalformedURLException e) {
            errorHandler.error(e.toString());
        }
        load(stylesheetDocument);
    }

    /**
     * Set the broken mode of this stylesheet.
     *
     * @return the previous setting
     */
    public boolean setBrokenMode(boolean value)
    {
        boolean ret = brokenMode;
        brokenMode = value;
        return ret;
    }

    /**
     * Set a {@link ResultHandler} object to receive all output from the process() method.
     */
     public void setResultHandler(ResultHandler h) {
        resultHandler = h;
    }

    /**
     * Get the {@link ResultHandler} object to receive all output from the process() method.
     */
    public ResultHandler getResultHandler() {
        return resultHandler;
    }

    /**
     * Set an output stream to receive all output from the process() method.
     */
    public void setSerializerStream(java.io.OutputStream stream) {
        serializerStream = stream;
    }

    /**
     * Get the output stream to receive all output from the process() method.
     */
    public java.io.OutputStream getSerializerStream() {
        return serializerStream;
    }

    /**
     * Set a stringvalued parameter.
     *
     * @param qName the qualified name of the parameter, e.g. "" or "p"
     * @param value an XPath expression returning the value to be assigned to the parameter, e.g.
     * "'hello, world' or $foo", evaluated in the context node at the moment the stylesheet is
     * processed.
     */
    public void setParameter(String qName, String value) {
        // Entries accumulate and persist across process() calls until clearParameters(); a name
        // set twice is bound twice, in insertion order.
        actualParameters.add(new StringParameter(qName, value));
    }

    /**
     * Set a value-based parameter.
     *
     * @param qName the qualified name of the parameter, e.g. "" or "p"
     * @param value an object returning the value to be assigned to the parameter; instances of
     * <tt>com.novell.xml.xpath.ExpressionValue</tt> and <tt>org.w3c.dom.Node</tt> types have direct
     * correspondance to XPath core types; all other types are processed as defined in the API
     * for extension types.
     */
    public void setParameter(String qName, Object value) {
        actualParameters.add(new ValueParameter(qName, value));
    }

    /**
     * Clear all parameters.
     */
     public void clearParameters() {
        actualParameters.clear();
    }

    public XmlHook setXmlHook(XmlHook hook) {
        XmlHook retval = documentHook;
        documentHook = hook;
        return retval;
    }

    public XmlHook getXmlHook() {
        return documentHook;
    }

    public java.net.URL getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(java.net.URL baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Sets the base URI for this stylesheet from a string. The baseURI is used to resolve any
     * relative references in this stylesheet such as those to imported or included stylesheets or
     * external entities.
     *
     * @param baseURI A string representing a URI or a file system path. A path is converted into a
     * URI before setting the baseURI.
     *
     * @throws java.net.MalformedURLException if the specified baseURI is invalid and can't be
     * resolved into a URI.
     */
    public void setBaseURI(String baseURI)
            throws java.net.MalformedURLException {
        // Relative strings, including file paths, are resolved against the URL that
        // XMLUtil.filenameToURL gives for ".".
        String resolvedURI = com.novell.util.URIResolver.resolveURI(baseURI,
                                     com.novell.xml.util.XMLUtil.filenameToURL(".").toString());
        this.baseURI = new java.net.URL(resolvedURI);
    }

    /**
     * Obtain the ID of this instance.
     *
     * @return A String representing the ID.
     */
    public String getID() {
        return id;
    }

    /**
     * Sets an ID for this instance.
     *
     * @param id - A String representing the unique ID for this stylesheet instance.
     */
    public void setID(String id) {
        this.id = id;
    }

    /**
     * Obtain the {@link RuleCollection} for this stylesheet.
     *
     * @return A reference to the <tt>RuleCollection</tt>.
     */
    public RuleCollection getTemplateRules() {
        return this.templateRules;
    }

    /**
     * Obtain the {@link StripList} for this stylesheet.
     *
     * @return A reference to the <tt>StripList</tt>.
     */
    public StripList getStripList() {
        return this.stripList;
    }

    /**
     * Obtain the {@link ErrorHandler} for this stylesheet.
     */
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Set the {@link ErrorHandler} for this stylesheet.
     */
    public void setErrorHandler(ErrorHandler handler) {
        // Handlers are called without null checks throughout this class, so null is refused here.
        if (handler == null) throw new IllegalArgumentException("null error handler");
        this.errorHandler = handler;
    }

    /**
     * Obtain the {@link MessageHandler} for this stylesheet.
     */
    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Set the {@link MessageHandler} for this stylesheet.
     */
    public void setMessageHandler(MessageHandler handler) {
        if (handler == null) throw new IllegalArgumentException("null message handler");
        this.messageHandler = handler;
    }

    /**
     * Return the serializer options specified in this stylesheet.
     */
    public SerializerOptions getSerializerOptions() {
        return serializerOptions;
    }

    /**
     * Set the serializer options for this stylesheet.
     * Options with an importance at least as high as the current ones replace them, with the
     * current options merged into the new ones; options of lower importance are merged into the
     * current options.
     *
     * @param newOptions the new serializer options
     * @param importance the import precedence of the options
     */
    public void setSerializerOptions(SerializerOptions newOptions, int importance) {
        if (serializerOptions == null) {
            // The first options are stored together with their importance.
            serializerOptions = newOptions;
            serializerOptionsImportance = importance;
        } else {
            // Equal importance lets the later call win, with the earlier options merged into it.
            if (importance >= serializerOptionsImportance) {
                newOptions.merge(serializerOptions);
                serializerOptions = newOptions;
                serializerOptionsImportance = importance;
            } else {
                // keep the existing options, merging the new ones into them
                serializerOptions.merge(newOptions);
            }
        }
    }

    /**
     * Set a top-level variable or parameter.
     *
     * @param var an object holding information on the variable
     */
    public void setTopLevelVariable(TopLevelVariableTemplate var) throws XSLException {
        if (topLevelVariables == null) topLevelVariables = new HashMap();
        TopLevelVariableTemplate old = (TopLevelVariableTemplate)topLevelVariables.get(var.getName());
        // Only one definition per name stays in the map. An existing one of higher importance
        // keeps its slot and is passed to var.replace(); equal importance is error spe7; one of
        // lower importance is removed, old.replace(var) is called, and var takes the slot.
        if (old != null) {
            if (old.getImportance() > var.getImportance()) {
                var.replace(old);
                return;
            } else if (old.getImportance() == var.getImportance()) {
                throw new XSLException(XSLTParserException.constructMessage("spe7",
                    new String[] {var.getName().getQName()}));
            } else {
                old = (TopLevelVariableTemplate)topLevelVariables.remove(var.getName()); 
                old.replace(var);
            }
        }
        topLevelVariables.put(var.getName(), var);
    }

    /**
     * Get a top-level variable or parameter template.
     *
     * @param name the EQ_Name of the variable
     * @return a TopLevelVariableTemplate, or null if no variable has been defined
     */
    public TopLevelVariableTemplate getTopLevelVariable(ExpandedQName name) {
        return (topLevelVariables == null) ? null :
                                      (TopLevelVariableTemplate)topLevelVariables.get(name);
    }

    /**
     * Set the DecimalFormat definition for a given format name.
     *
     * @param name the EQ_Name of the decimal-format, or null for the default format
     * @param format the decimal format symbols
     */
    public void setDecimalFormat(ExpandedQName name, DecimalFormatSymbols format) {
        // null stands for the unnamed default format. Its local part contains '#', which no XML
        // name can contain, so it cannot clash with a user-named format.
        if (name == null) name = defaultDecimalFormatName;
        if (decimalFormatMap == null) {
            decimalFormatMap = new HashMap();
        } else {
            decimalFormatMap.remove(name);
        }
        decimalFormatMap.put(name, format);
    }

    /**
     * Get the DecimalFormat definition for a given format name.
     *
     * @param name the EQ_Name of the decimal-format, or null for the default format
     * @return null if the decimal format is not defined
     */
    public DecimalFormatSymbols getDecimalFormat(ExpandedQName name) {
        if (name == null) name = defaultDecimalFormatName;
        DecimalFormatSymbols format = null;
        if (decimalFormatMap != null) {
            format = ((DecimalFormatSymbols)decimalFormatMap.get(name));
        }
        if ((format == null) && name.equals(defaultDecimalFormatName)) {
            // create a default format
            format = new DecimalFormatSymbols();
            // The default format is created on first request and stored, so later calls return the
            // same instance; an undefined named format yields null.
            setDecimalFormat(null, format);
        }
        return format;
    }

    /**
     * Set the Key definition for a key name.
     *
     * @param key the Key scheme definition
     */
    public void setKey(Key key) {
        if (keyMap == null) {
            keyMap = new HashMap();
        } else {
            keyMap.remove(key.getName());
            // keep the reset list up to date
            resetList.remove(key);
        }
        keyMap.put(key.getName(), key);
        // Keys are reset between process() calls along with the other caches; reset() casts every
        // entry to XPathResetCache.
        resetList.add(key);
    }

    /**
     * Get a Key definition for a key name.
     *
     * @param name the EQ_Name of the key
     * @return null if the key is not defined
     */
    public Key getKey(ExpandedQName name) {
        return (keyMap == null) ? null : (Key)keyMap.get(name);
    }

    /**
     * Set the attribute set for a given attribute set name.
     *
     * @param attributeSet the AttributeSet definition
     */
    public void setAttributeSet(AttributeSet attributeSet) throws XSLException {
        if (attributeSetMap == null) attributeSetMap = new HashMap();
        AttributeSet old = (AttributeSet)attributeSetMap.get(attributeSet.getName());
        if (old != null) {
            // A repeated name is merged into the set registered first; no import precedence is
            // applied here.
            old.merge(attributeSet);
        } else {
            attributeSetMap.put(attributeSet.getName(), attributeSet);
        }
    }

    /**
     * Get the attribute set for a given attribute set name.
     *
     * @param name the EQ_Name of the attribute set
     * @return the attribute set; null if not defined
     */
    public AttributeSet getAttributeSet(ExpandedQName name) {
        return (attributeSetMap == null) ? null : (AttributeSet)attributeSetMap.get(name);
    }

    /**
     * Set the namespace alias for a given namespace.
     *
     * @param name1 the input namespace
     * @param name2 the result namespace
     * @param prefix2 the result prefix
     * @param precedence the import precedence of the alias
     */
    public void setNamespaceAlias(NamespaceName name1, NamespaceName name2, String prefix2,
                                  int precedence) {
        if (namespaceAliasMap == null) namespaceAliasMap = new HashMap();
        ResultNamespace old = (ResultNamespace)namespaceAliasMap.get(name1);
        if (old != null) {
            // A stored alias of higher precedence wins; an equal or lower one is replaced, so of
            // two aliases with equal precedence the later call wins.
            if (old.getImportance() > precedence) return;
            namespaceAliasMap.remove(name1);
        }
        namespaceAliasMap.put(name1, new ResultNamespace(name2, prefix2, precedence));
    }

    /**
     * Returns the result namespace corresponding to the given input namespace.
     *
     * @param name the input namespace name
     * @return the result namespace name; null if no alias is defined for the input namespace
     */
    public NamespaceName getAliasedNamespace(NamespaceName name) {
        ResultNamespace resultNS = (namespaceAliasMap == null) ? null :
                                      (ResultNamespace)namespaceAliasMap.get(name);
        return (resultNS == null) ? null : resultNS.getResultName();
    }

    /**
     * Returns the result prefix corresponding to the given input namespace.
     *
     * @param name the input namespace name
     * @return the result prefix; null if no alias is defined for the input namespace
     */
    public String getAliasedPrefix(NamespaceName name) {
        ResultNamespace resultNS = (namespaceAliasMap == null) ? null :
                                      (ResultNamespace)namespaceAliasMap.get(name);
        return (resultNS == null) ? null : resultNS.getResultPrefix();
    }

    private static class ResultNamespace {
        private NamespaceName resultName;
        private String resultPrefix;
        private int importance;
        public ResultNamespace(NamespaceName resName, String resPrefix, int importance) {
            resultName = resName;
            resultPrefix = resPrefix;
            this.importance = importance;
        }
        public int getImportance() {
            return importance;
        }
        public NamespaceName getResultName() {
            return resultName;
        }
        public String getResultPrefix() {
            return resultPrefix;
        }
    }

    /**
     * Set the mime types honored in XML stylesheet PIs.
     *
     * @param mimeTypes the mime types that will be honored in XML stylesheet PIs.
     */
    public void setMimeTypes(String [] mimeTypes) {
        // The array is kept as given, not copied; loadFromSource matches association types against
        // its entries by exact string equality.
        this.mimeTypes = mimeTypes;
    }

    /**
     * Load this instance with an XSLT stylesheet.
     *
     * @param stylesheetDocument A DOM Document representing an XSLT stylesheet.
     */
    public void load(Document stylesheetDocument)
            throws XSLTParserException {
        // A Stylesheet loads only once; nothing in this class clears the rules, keys, variables or
        // other definitions a load adds.
        if (this.isLoaded) {
            throw new RuntimeException("stylesheet already loaded");
        }

        // A base URI set by a constructor or setter takes precedence; otherwise the document's own
        // base URI is used, and a malformed one leaves it unset.
        if (baseURI == null &&
            stylesheetDocument instanceof NodeImpl &&
            ((NodeImpl)stylesheetDocument).getBaseURI() != null) {
            try {
                setBaseURI(((NodeImpl)stylesheetDocument).getBaseURI());
            }
            catch (java.net.MalformedURLException e) {
                // ignore; the base URI stays unset
            }
        }

        this.stylesheetDocument = stylesheetDocument;
        StylesheetParser parser = new StylesheetParser(this, context.getFunctionLibrary(), brokenMode);
        parser.setBuiltInDefinitions(stylesheetDocument);
        parser.parse(stylesheetDocument, baseURI);
        // optimize() runs only after parse() has added every rule and strip entry, and before
        // isLoaded marks the stylesheet usable.
        templateRules.optimize();
        stripList.optimize();
        isLoaded = true;
        // A fresh load counts as never invoked, so the first process() does not reset caches.
        invocationCount = 0;
    }

    /**
     * Load this instance from an XML source document. An XML stylesheet associatione contained
     * within the source document's prolog will be read and followed to pull in the XSLT stylesheet.
     *
     * @param sourceDocument A DOM Document containing XML stylesheet associations.
     * @param baseURI the base URI of the source document
     */
    public void loadFromSource(Document sourceDocument, String baseURI)
            throws XSLTParserException {
        if (this.isLoaded) {
            throw new RuntimeException("stylesheet already loaded");
        }

        StylesheetParser parser = new StylesheetParser(this, context.getFunctionLibrary(), brokenMode);
        StylesheetAssociation [] associations = DOMUtil.getStylesheetAssociations(sourceDocument, baseURI);
        // With no associations at all the error is reported and nothing is loaded, so isLoaded
        // stays false.
        if (associations.length < 1) {
            parser.reportError(sourceDocument, "spe22");
            return;
        }

        // Counts every non-alternate association whose type is in mimeTypes, matching the
        // selection made when stylesheets are actually loaded below. A type listed twice
        // in mimeTypes counts twice.
        int primary = 0;
        for (int i = 0; i < associations.length; i++) {
            if (associations[i].isAlternate()) continue;
            String type = associations[i].getType();
            for (int j = 0; j < mimeTypes.length; j++) {
                if (type.equals(mimeTypes[j])) {
                    primary++;
                }
            }
        }

        if (primary == 0) {
            // With no matching type the code still goes on to build an aggregate stylesheet, which
            // then has no xsl:include children.
            parser.reportError(sourceDocument, "spe23");
        }

        // Now really load the stylesheet.
        // Do it by creating an aggregate stylesheet with a single xsl:include
        // instruction for each one we discovered.
        Document aggregator = null;

        // If there is exactly 1 primary stylesheet use it as our stylesheet.
        if (primary == 1) {
            // With exactly one match its document is parsed directly instead of being wrapped in
            // an include.
            XMLParser p = XMLParserFactory.newParser();
            for (int i = 0; i < associations.length; i++) {
                String type = associations[i].getType();
                boolean wanted = false;
                for (int j = 0; j < mimeTypes.length; j++) {
                    if (type.equals(mimeTypes[j])) {
                        wanted = true;
                        break;
                    }
                }
                if (wanted == false || associations[i].isAlternate()) {
                    continue;
                }
                try {
                    aggregator = p.parse(associations[i].getHref());
                    if (p.anyErrors()) {
                        parser.reportError(p.getErrorMsgString());
                        return;
                    } else {
                        // The stylesheet's own location becomes the base URI, so its relative
                        // imports and includes resolve against it rather than against the source
                        // document.
                        setBaseURI(associations[i].getHref());
                    }
                } catch (IOException e) {
                    parser.reportError(e.toString());
                    return;
                }
            }
        } else {
            // The aggregate takes the source document's base URI, so relative hrefs in the
            // generated includes resolve against the source's location.
            aggregator = DocumentFactory.newDocument();
            ((DocumentImpl)aggregator).setBaseURI(baseURI);
            Element ss = aggregator.createElement("xsl:stylesheet");
            aggregator.appendChild(ss);
            // createElement binds no namespaces, so the xsl prefix is declared with an explicit
            // attribute; version is a required attribute of xsl:stylesheet.
            ss.setAttribute("xmlns:xsl", NAMESPACE.getString());
            ss.setAttribute("version", "1.0");
            for (int i = 0; i < associations.length; i++) {
                String type = associations[i].getType();
                boolean wanted = false;
                for (int j = 0; j < mimeTypes.length; j++) {
                    if (type.equals(mimeTypes[j])) {
                        wanted = true;
                        break;
                    }
                }
                if (wanted == false || associations[i].isAlternate()) {
                    continue;
                }
   
                Element e = aggregator.createElement("xsl:include");
                ss.appendChild(e);
                e.setAttribute("href", associations[i].getHref());
            }
        }

        // We ultimately finish at the familiar load().
        load(aggregator);
    }

    /**
     * Returns the loaded status
     *
     * @return <b>true</b> if stylesheet has been loaded, <b>false</b> otherwise.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Transform the given document using this stylesheet, with strip processing turned off.
     * This is useful when you have programatically stripped your document.
     *
     * @param document the DOM Node containing the document to be transformed
     * @param sourceURI the URI that is returned by XPath document functions as the base URI
     * for the document node
     */
    public void processStripped(Node document, java.net.URL sourceURI)
            throws XSLException {
        process(document, sourceURI, true);
    }

    /**
     * Transform the given document using this stylesheet.
     *
     * @param document the DOM Node containing the document to be transformed
     * @param sourceURI the URI that is returned by XPath document functions as the base URI
     * for the document node
     */
    public void process(Node document, java.net.URL sourceURI)
            throws XSLException {
        process(document, sourceURI, false);
    }

    /**
     * Transform the given document using this stylesheet.
     */
    public void process(Node sourceDocument, java.net.URL sourceURI, boolean stripped)
            throws XSLException {
        // Only a document or document fragment can be processed; null or any other node type is an
        // IllegalArgumentException.
        if (sourceDocument == null) {
            throw new IllegalArgumentException("Illegal sourceDocument argument");
        }
        switch (sourceDocument.getNodeType()) {
            case Node.DOCUMENT_NODE:
                break;
            case Node.DOCUMENT_FRAGMENT_NODE:
                break;
            default:
                throw new IllegalArgumentException("Illegal sourceDocument argument");
        }

        // load stylesheet lazily
        if (!isLoaded) {
                // Without a loaded stylesheet only the built-in definitions are installed, so the
                // source is processed by the built-in rules alone, and stylesheetDocument and
                // baseURI keep whatever values they had.
                StylesheetParser parser = new StylesheetParser(this, context.getFunctionLibrary(), brokenMode);
                parser.setBuiltInDefinitions(sourceDocument);
                templateRules.optimize();
                stripList.optimize();
                isLoaded = true;
                invocationCount = 0;
        } else {
            // reset() indexes and caches
            if (++invocationCount > 1) {
                // The first process() after a load leaves caches alone because nothing has been
                // cached yet; from the second call on they are purged. For example, load() sets
                // the count to 0, the first call raises it to 1 and skips this, and the second
                // raises it to 2 and resets.
                reset();
            }
        }
        // A null strip list turns whitespace stripping off, for callers that stripped the source
        // themselves.
        context.setStripList(stripped ? null : stripList);

        // A ResultException from any result handler call is reported to the error handler instead
        // of being thrown; other XSLExceptions propagate to the caller.
        try {
            setupResultHandler();
            // A DOMResult handler supplies its own document; otherwise a new document is handed to
            // the processing environment.
            Document result = (resultHandler instanceof DOMResult) ? 
                           ((DOMResult)resultHandler).getDocument() : DocumentFactory.newDocument();
            ProcessingEnv env = new ProcessingEnv(this, context, result,
                                                  errorHandler, messageHandler, resultHandler);

            NodeSet documentList = new NodeSet();
            documentList.add(sourceDocument);
            context.setContextNodeList(documentList);
            // Base URIs are cleared on each call so entries from an earlier source document do not
            // linger.
            context.clearBaseURIs();
            if (sourceURI != null) context.addBaseURI(sourceDocument, sourceURI);
            if (stylesheetDocument != null) context.addBaseURI(stylesheetDocument, baseURI);

            // top-level variables are evaluated with the stylesheet's namespace context
            Context parseContext = new Context(context);
            parseContext.setNamespaceContext(stylesheetDocument);

            ProcessingEnv lazyEnv = new ProcessingEnv(this, parseContext, result, errorHandler, 
                                                      messageHandler, resultHandler);

            // Parameters whose name matches no top-level variable or parameter are ignored. Names
            // are expanded and values evaluated with context, not parseContext, and the source
            // document is the context node.
            Iterator params = actualParameters.iterator();
            while (params.hasNext()) {
                ActualParameter param = (ActualParameter)params.next();
                ExpandedQName formalParamName = context.getExpandedName(param.getQName());
                if (topLevelVariables != null && topLevelVariables.containsKey(formalParamName)) { 
                    try {
                        lazyEnv.bindParameter(formalParamName, param.evaluate(sourceDocument,
                                                                                context));
                    } catch (XPathEvaluationException e) {
                        // report the error and skip the parameter
                        errorHandler.error(XSLException.constructMessage("e3",
                           new String[] {e.getMessage()}));
                    }
                }
            }

            // give each top-level variable the environment for its evaluation
            if (topLevelVariables != null) {
                // Every template gets lazyEnv only after all parameters are bound, so evaluation
                // through lazyEnv sees the caller's values.
                java.util.Iterator varIter = topLevelVariables.values().iterator();
                while (varIter.hasNext()) {
                    TopLevelVariableTemplate template = (TopLevelVariableTemplate)varIter.next();
                    template.setLazyEnv(lazyEnv);
                }
            }

            resultHandler.startDocument();
            env.process(sourceDocument, Mode.DEFAULT_MODE, resultHandler);
            resultHandler.endDocument();
        } catch (ResultException e) {
            errorHandler.error(e.toString());
        }
    }

    /**
     * Print a debug version of this instance.
     *
     * @param out the PrintWriter on which the dump is to be written
     */
    public void dump(PrintWriter out) {
        dump(out, 0);
    }

    /**
     * Print a debug version of this instance.
     *
     * @param out the PrintWriter on which the dump is to be written
     * @param level the indentation level
     */
    public void dump(PrintWriter out, int level) {
        Util.indent(out, level);
        out.println("stylesheet id=" + id);
        for (int i = 0; i < level; ++i) out.print("\t");
        out.println("\t" + "template rules");
        templateRules.dump(out, level + 1);
        out.println("\nstrip/preserve-space elements");
        stripList.dump(out, level + 1);
        out.println("\nkeys");
        if (keyMap != null) {
            Iterator keyIter = keyMap.keySet().iterator();
            while (keyIter.hasNext()) {
                Key k = (Key)keyMap.get(keyIter.next());
                k.dump(out, level + 1);
            }
        }
        out.println("\ndecimal-format objects");
        if (decimalFormatMap != null) {
            Iterator decIter = decimalFormatMap.keySet().iterator();
            while (decIter.hasNext()) {
                Util.indent(out, level);
                DecimalFormatSymbols format = (DecimalFormatSymbols)decimalFormatMap.get(decIter.next());
                out.println(format.toString());
            }
        }
    }

    private static final String [] SUPPORTED_MIME_TYPES = {
        new String("text/xml"),
        new String("application/xml")
    };

    /**
     * Chooses a result handler only when none exists; the choice is stored in resultHandler and
     * reused by later process() calls. Options and stream are applied to any Serializer on every
     * call, including one given through setResultHandler.
     */
    private void setupResultHandler() {
        // create a result handler if none has been set
        if (resultHandler == null) {
            if (serializerStream != null) {
                // look for serializer options name/class method, else use default
                ExpandedQName methodName = (serializerOptions == null) ? null :
                                          serializerOptions.getMethod();
                if (methodName == null) {
                    resultHandler = new DefaultSerializer();
                } else if (methodName.getNamespaceName().isEmpty()) {
                    // check known names
                    String name = methodName.getLocalPart();
                    if (name.equals("xml")) {
                        resultHandler = new XMLSerializer();
                    } else if (name.equals("html")) {
                        resultHandler = new HTMLSerializer();
                    } else if (name.equals("text")) {
                        resultHandler = new TextSerializer();
                    }
                } else if (methodName.getNamespaceName().getString()
                                                        .startsWith(EXTENSION_FUNCTION_MAGIC)) {
                    String magicUri = methodName.getNamespaceName().getString();
                    String className = magicUri.substring(EXTENSION_FUNCTION_MAGIC.length(),
                                                          magicUri.length());

                    try {
                        // One-argument Class.forName resolves through the loader of this class,
                        // not the loader passed to a constructor.
                        Class c = Class.forName(className);
                        // The class must implement both Serializer and ResultHandler; any other
                        // class is warned about with e4 and replaced by the default serializer.
                        if (Class.forName("com.novell.xsl.result.Serializer").isAssignableFrom(c) &&
                            Class.forName("com.novell.xsl.result.ResultHandler").isAssignableFrom(c)) {
                            resultHandler = (ResultHandler)c.newInstance();
                        } else {
                            errorHandler.warning(XSLException.constructMessage("e4",
                                   new String[] {className}));
                        }
                    } catch (ClassNotFoundException e) {
                        errorHandler.warning(XSLException.constructMessage("e4",
                           new String[] {className}));
                    } catch (InstantiationException e) {
                        errorHandler.warning(XSLException.constructMessage("e4",
                           new String[] {className}));
                    } catch (IllegalAccessException e) {
                    }
                }
                // Catches an unknown unprefixed method name, a rejected extension class and an
                // IllegalAccessException, all of which leave resultHandler null.
                if (resultHandler == null) resultHandler = new DefaultSerializer();
            } else {
                // Without a stream the output is built as a DOM tree in a new document.
                resultHandler = new DOMResultHandler(DocumentFactory.newDocument());
            }
        }
        if (resultHandler instanceof Serializer) {
            if (serializerOptions != null) ((Serializer)resultHandler).setOptions(serializerOptions);
            if (serializerStream != null) ((Serializer)resultHandler).setStream(serializerStream);
        }
    }

    /**
     * Add an XPathResetCache to the list.
     *
     * @param cache a class object containing a cache that needs resetting.
     */
    public void registerResetCache(XPathResetCache cache) {
        resetList.add(cache);
    }

    /**
     * Purge information that may be cached in various parts of the processing hierarchy.
     */
    private void reset() {
        // Calls resetCache() on every registered cache, keys included, in registration order.
        Iterator resetIter = resetList.iterator();
        while (resetIter.hasNext()) {
            XPathResetCache resetClient = (XPathResetCache)resetIter.next();
            resetClient.resetCache();
        }
    }

    /**
     * Return a top-level variable or parameter template.
     *
     * @param name the EQNAme of the variable or parameter
     * @return the expression for the variable or parameter; null if no such variable or parameter
     */
    public Expression getVariable(ExpandedQName name) {
        // The map holds TopLevelVariableTemplate objects, so this cast requires them to be
        // Expressions.
        return (topLevelVariables == null) ? null : (Expression)topLevelVariables.get(name);
    }

    /**
     * A caller-supplied parameter, bound by process() to the top-level parameter with the same
     * expanded name.
     */
    private abstract class ActualParameter {
        private final String qName;
        public ActualParameter(String qName) {
            this.qName = qName;
        }
        public abstract ExpressionValue evaluate(Node contextNode, ExpressionContext context)
                                         throws XPathEvaluationException;
        public String getQName() {
            return qName;
        }
    }

    private class StringParameter extends ActualParameter {
        private final String expString;
        public StringParameter(String qName, String expString) {
            super(qName);
            this.expString = expString;
        }
        /**
         * The expression is parsed again on each evaluation; parse errors become
         * XPathEvaluationExceptions, which process() reports as e3. The context must be a Context,
         * since its function library is read through a cast.
         */
        public ExpressionValue evaluate(Node contextNode, ExpressionContext context)
                                throws XPathEvaluationException {
            Parser parser = new Parser(Stylesheet.this, ((Context)context).getFunctionLibrary(),
                                         context);
            try {
                return parser.parse(expString).evaluate(contextNode, context);
            } catch (XPathParserException e) {
                throw new XPathEvaluationException(e.getMessage());
            }
        }
    }

    private class ValueParameter extends ActualParameter {
        private final ExpressionValue value;
        /**
         * Conversion happens when setParameter is called, so a failure surfaces as an Error from
         * setParameter, not during process(). A Node becomes a one-node NodeSet; any other object
         * becomes an instance of the ExpressionValue type JavaInstance reports for its class. A
         * null object throws NullPointerException at getClass().
         */
        public ValueParameter(String qName, Object object) {
            super(qName);
            if (object instanceof ExpressionValue) {
                value = (ExpressionValue)object;
            } else if (object instanceof Node) {
                NodeSet nodeSet = new NodeSet();
                nodeSet.add((Node)object);
                value = nodeSet;
            } else {
                Class type = JavaInstance.getReturnType(object.getClass());
                try {
                    value = (ExpressionValue)type.newInstance();
                    value.castFrom(object);
                } catch (XPathConversionException e) {
                    throw new Error(e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new Error(e.getMessage());
                } catch (InstantiationException e) {
                    throw new Error(e.getMessage());
                }
            }
        }

        /**
         * The same value is returned on every process() call, whatever the context node.
         */
        public ExpressionValue evaluate(Node contextNode, ExpressionContext context) {
            return value;
        }
    }
}
