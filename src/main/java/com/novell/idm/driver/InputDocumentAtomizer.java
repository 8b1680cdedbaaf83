package com.novell.idm.driver;

import com.novell.xml.dom.DOMQuery;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.xpath.NodeSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>An <code>InputDocumentAtomizer</code> is a wrapper
 * around a <code>Document</code>, typically used for 
 * processing such <code>Document</code>'s such that 
 * they do not contain multiple <code>input</code>
 * child elements.</p>
 * <p>
 * One useful method is <code>constructSingleInputElementDocument()</code>, which
 * returns a <code>Document</code> object containing a nds
 * node with <strong>a single</strong> input child element.
 * For example, given the well formed document:
 * 
 *	<nds dtdversion="1.0">
 *		<source>
 *			<product name="BigOl" version="wasabi">AnApp</product>
 *			<contact>Me </contact>
 *		</source>
 *		<input>
 *			<object class-name="user" event-id="0" timestamp="1013285981#25">
 *				<association>user-cn</association>
 *				<old>
 *					<attr attr-name="Object Class">
 * 						<value>user</value>
 *					</attr>
 * 				</old>
 *			</object>
 *			<object class-name="user" event-id="1" timestamp="1013285981#36">
 *				<association>user-cn</association>
 *				<old>
 *					<attr attr-name="Object Class">
 * 						<value>top</value>
 *					</attr>
 * 				</old>
 *			</object>
 *		</input>
 * 	</nds>
 *
 * the result of <code>constructSingleInputElementDocument()</code> will be:
 *
 *		<nds dtdversion="1.0">
 *			<source>
 *				<product name="BigOl" version="wasabi">AnApp</product>
 * 				<contact>Me</contact>
 *	 		</source>
 *			<input>
 *				<object class-name="user" event-id="0" timestamp="1013285981#25">
 *					<association>user-cn</association>
 *					<old>
 *						<attr attr-name="Object Class">
 * 							<value>user</value>
 *						</attr>
 * 					</old>
 *				</object>
 *			</input>
 * 		</nds>
 *
 * </p>
 */
public class InputDocumentAtomizer
{
    /**
     * The cursor persists between calls. Each readInputChildNode() call resumes after the last
     * child returned, so one instance walks the input children once and only once.
     */
    private int currentInputChildIndex;
    private Document srcDoc;

    public InputDocumentAtomizer(Document doc)
    {
        this.srcDoc = doc;
        this.currentInputChildIndex = 0;
    }

    /* **************************************************************** 
     *	Utility routines for getting the nds, source, and input nodes 
     * ****************************************************************/
    /**
     * Returns the root nds node of the <code>Document</code> this
     * instance wraps, or null if the root element is not nds.
     */
    public Node getNdsNode()
    {
        Node ndsNode = null;
        // The root element is assumed present. A Document without one would fail on the name
        // check.
        ndsNode = this.srcDoc.getDocumentElement();
        if(!ndsNode.getNodeName().equals("nds"))
        {
          ndsNode = null;  
        }
        return(ndsNode);
    }

    public Node getSourceNode()
    {
        Node sourceNode = null;
        // The path is evaluated from the document, so only a source element directly under an nds
        // root is found. Any evaluation failure is treated as "not found".
        DOMQuery srcQuery = new DOMQuery("nds/source");
        try
        {
            NodeSet resultSet = srcQuery.evaluate(srcDoc);
            if (resultSet.isEmpty() == false)
            {
                sourceNode = resultSet.first();
            }
        } catch (Exception e)
        {
            // Ignored; no source node is returned.
        }
        return (sourceNode);
    }

    /**
     * Returns input node this instance wraps.
     */
    public Node getInputNode()
    {
        Node inputNode = null;
        DOMQuery inQuery = new DOMQuery("nds/input");
        try
        {
            NodeSet resultSet = inQuery.evaluate(this.srcDoc);
            if (resultSet.isEmpty() == false)
            {
                inputNode = resultSet.first();
            }
        } catch (Exception e)
        {
            // Ignored; no input node is returned.
        }
        return (inputNode);
    }

    /**
     * Method readInputChildNode.
     * 
     * Returns the next Element child of the input node, starting after
     * the child returned by the previous call. Text children are skipped.
     * 
     * @return Node The next Element child of the input node.
     * 				null will be returned if no such node is found
     */
    public Node readInputChildNode()
    {
        Node rtClassNode = null;
        // The input node is looked up again on every call. Only the cursor, not the node, is
        // remembered.
        Node inputNode = getInputNode();
        if (inputNode != null)
        {
            NodeList inputChildren = inputNode.getChildNodes();
            // Find next element child
            if (inputChildren.getLength() > 0)
            {
                int len = inputChildren.getLength();
                // Skips text and other non-element children until an element is found or the list
                // is exhausted.
                while (currentInputChildIndex < len)
                {
                    // Really want element children - skip over text
                    if (inputChildren.item(currentInputChildIndex).getNodeType() == Node.ELEMENT_NODE)
                    {
                        break;
                    }
                    currentInputChildIndex++;
                }
                // If no element remained, the index equals the length and item() returns null
                // under the DOM rules. The increment still happens, so later calls keep returning
                // null.
                rtClassNode = inputChildren.item(currentInputChildIndex++);
            }
        }
        return rtClassNode;
    }

    /**
     * Copies the root nds node with only one child of the input
     * node. This allows separation of event processing of multiple
     * children of a single object.  For example, if a user were added to 
     * groups 123 and 456 at the same time, using this method would allow
     * the event to be split in two, one for the addition to Group 123,
     * then one for Group 456.
     * 
     * @return A new document holding the source node and the next input child.
     * An empty document is returned if the root is not nds; null is returned
     * if there is no input node or no further input child.
     */
    public Document constructSingleInputElementDocument() throws DOMException
    {
        Document rtDoc = DocumentFactory.newDocument();
        Node rootNode = getNdsNode();
        if (rootNode != null)
        {
			// Shallow import copies the nds element with its attributes but none of its children,
			// so only the nodes chosen below are added.
			rootNode = rtDoc.appendChild(rtDoc.importNode(rootNode, false));
			Node srcNode = getSourceNode();
	        if (srcNode != null)
	        {
	            // The source subtree is copied deeply and unchanged into every generated document.
	            rootNode.appendChild(rtDoc.importNode( srcNode, true));
	        }
	        
	        Node inputChildCopy = null;
	        Node origInputNode = null; 
	        origInputNode = getInputNode();
	        if(origInputNode != null)
	        {
	        	// Again shallow, so the other input children are left out. Only the single child
	        	// appended next ends up under the copied input.
	        	Node inputNode = rootNode.appendChild( rtDoc.importNode(getInputNode(), false));
	        	Node inputChildNode = null;
	        	// Advances the shared cursor. Each call of this method consumes exactly one input
	        	// element.
	        	inputChildNode = readInputChildNode();
				if (inputChildNode != null)
				{
					inputChildCopy = inputNode.appendChild( rtDoc.importNode( inputChildNode, true));			
				}
	        }
	        // Once the input children are exhausted, null is returned. Callers can loop until
	        // null. The earlier partial copy is discarded.
	        if((origInputNode == null) || (inputChildCopy == null))
	        {
	            // Nothing left to process.
	            rtDoc = null;  
	        }
        }
        return (rtDoc);
    }
}
