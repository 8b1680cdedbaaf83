package com.novell.nds.dirxml.driver;

import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.VRDExceptionListener;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xsl.process.ResultTreeFragment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
  * This class provides methods for executing XDS commands through a
  * wrapped engine command processor.  Commands and their results are
  * traced, and errors are pushed to an optional exception listener.
  *
  * @see XdsQueryProcessor
  */
public class XdsCommandProcessor
{
    /**
      * This constructor sets up a <CODE>VRDExceptionListener</CODE>.
      * If an error occurs processing the command, the exception is pushed
      * to the listener.
      *
      * @param processor The processor to create a wrapper around.
      *
      * @param exceptionListener The listener for any exceptions that occur
      * processing a command.
      */
    public XdsCommandProcessor(
        com.novell.nds.dirxml.engine.XdsCommandProcessor processor,
        VRDExceptionListener exceptionListener)
    {
        this.processor = processor;
        this.exceptionListener = exceptionListener;
        this.trace = new Trace(null);
    }


    /**
      * Executes an XDS command document through the wrapped processor.
      * The command and the result are traced, and the result is checked
      * for an error status.  Any <CODE>VRDException</CODE> is passed to
      * the exception listener (if any) and then rethrown.
      *
      * @param commandDoc A document containing the XDS command.
      * @return The result document of the executed command.
      */
    public Document execute(Document commandDoc) throws VRDException
    {
        Document resultDoc = null;
        try
        {
            // Command and result are both traced at level 2, before and after the call.
            trace.trace(cmdMsg, 2);
            trace.trace(commandDoc, 2);

            resultDoc = processor.execute(commandDoc);

            trace.trace(resultMsg, 2);
            trace.trace(resultDoc, 2);
            // A VRDException raised by this check goes through the same catch as one from the
            // processor.
            Driver.checkShimError(resultDoc, false);
            return resultDoc;
        }
        catch (VRDException v)
        {
            if (exceptionListener != null)
                exceptionListener.exceptionNotify(v);
            // The listener is told first, and the caller still receives the same exception.
            throw v;
        }
    }


    /**
      * Utility method to execute XDS commands.  Unless the first element of
      * the tree is already an <CODE>nds</CODE> element, the content is
      * wrapped in the following elements before calling <CODE>execute</CODE>
      * (the <CODE>input</CODE> element is left out if the first element is
      * already an <CODE>input</CODE> element):
      * <PRE>
      *   &lt;nds ndsversion="8.x" dtdversion="2.0"&gt;
      *   &lt;input&gt;
      * </PRE>
      *
      * @param resultTree A result tree.
      * @return The result document.
      */
    public Document execute(ResultTreeFragment resultTree) throws VRDException
    {
        // create a new, empty document
        Document inDoc = DocumentFactory.newDocument();
        // Cloning into inDoc makes every node owned by the new document, so the loop below can
        // move them without touching the caller's result tree.
        Node subtree = XdsUtil.cloneSubtree(inDoc, resultTree.getRoot());

        Node newNode = null;
        Node parentNode = inDoc;

        // Only the first element child decides the wrapping; text or comment nodes before it are
        // skipped over.
        for (Node node = subtree.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element)
            {
                if (!node.getNodeName().equals("nds"))
                {
                    // add nds tag
                    newNode = inDoc.createElementNS(null, "nds");
                    ((Element) newNode).setAttributeNS(null, "ndsversion", "8.x");
                    ((Element) newNode).setAttributeNS(null, "dtdversion", "2.0");
                    parentNode.appendChild(newNode);
                    parentNode = newNode;

                    // if node isn't an input tag (add input tag)
                    if (!node.getNodeName().equals("input"))
                    {
                        newNode = inDoc.createElementNS(null, "input");
                        parentNode.appendChild(newNode);
                        parentNode = newNode;
                    }
                }

                // Stop at the first element, so later siblings never add a second nds or input
                // wrapper.
                break;
            }
        }

        // copy argument
        Node tempNode;
        // appendChild moves the node out of subtree, so getFirstChild advances on each pass and
        // the loop ends once subtree is empty. If the fragment has no element at all, parentNode
        // is still inDoc and the nodes go straight under the document.
        while ((tempNode = subtree.getFirstChild()) != null)
        {
            parentNode.appendChild(tempNode);
            // Namespace declarations are added after the move, so they are computed for the node's
            // new place in inDoc.
            DOMUtil.addNamespaceDecls(tempNode);
        }

        return execute(inDoc);

    } ///////////////// end of execute function /////////////////////////


    private com.novell.nds.dirxml.engine.XdsCommandProcessor processor = null;
    private Trace trace = null;
    private VRDExceptionListener exceptionListener =null;

    private static String cmdMsg = null;
    private static String resultMsg = null;

    private static final String MSG_CMD = "xcp_cmd";
    private static final String MSG_RESULT = "xcp_result";
    static {
        LocalizedMessageSource ms = new LocalizedMessageSource(
            "com.novell.nds.dirxml.driver.XdsCommandProcessor");

        cmdMsg = ms.getMessageString(MSG_CMD);
        resultMsg = ms.getMessageString(MSG_RESULT);
    }
}
