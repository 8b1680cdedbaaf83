package com.novell.nds.dirxml.engine;

import com.novell.xml.dom.DOMUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Provides read access to operation data.
 *
 * Note that the constructor merges all operation-data child elements of the
 * given element into the first one and moves that one to the end of the element.
 */
public class OperationData
{
	public OperationData(Element opDat)
	{
		if (opDat != null)
		{
			operationID = opDat.getAttributeNS(null, "event-id");
			// An empty event-id is stored as null so setTo removes the attribute instead of
			// writing an empty one.
			if (operationID != null && operationID.length() == 0)
			{
				operationID = null;
			}

			Element [] subElems = XdsUtil.getChildElementsByTagNameNS(
				opDat, null, "operation-data");
			if (subElems.length != 0)
			{
				operationData = subElems[0];

				// Combine all operation-data elements into the operation data.
				for (int i = 1; i < subElems.length; i++)
				{
					// Move the children into the first operation-data element.
					opDat.removeChild(subElems[i]);
					Node child;
					while((child = subElems[i].getFirstChild()) != null)
					{
						operationData.appendChild(child);
					}
					// Move all new attributes into existing operation data.
					NamedNodeMap attrs = subElems[i].getAttributes();
					Attr attr;
					for (int j = 0; (attr = (Attr) attrs.item(j)) != null; j++)
					{
						// The first element's attributes win; later elements only add attributes
						// it lacks.
						if (!operationData.hasAttributeNS(attr.getNamespaceURI(), attr.getLocalName()))
						{
							operationData.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getNodeValue());
						}
					}
				}
				// Moved last only when something follows it, so an element already at the end is
				// left untouched.
				if (operationData.getNextSibling() != null)
				{
					// Ensure that the operation data is at the end
					opDat.removeChild(operationData);
					opDat.appendChild(operationData);
				}
			}
		}
		else
		{
			// A null element yields no ID and no data, and setTo then strips both from its target.
			operationID = null;
			operationData = null;
		}
	}

	public String getOperationID()
	{
		return operationID;
	}

	public Element getOpData()
	{
		return operationData;
	}

	public void setTo(Element opDat)
	{
		if (operationID != null)
		{
			opDat.setAttributeNS(null, "event-id", operationID);
		}
		else
		{
			opDat.removeAttributeNS(null, "event-id");
		}

		// Invariants:
		// Input operation data may contain arbitrary number of operation-data elements.
		// OperationData ensures only one element is stored in operation data.
		Element prevElement;
		// Every existing operation-data element is removed first, so the target ends with at most
		// one.
		while ((prevElement = XdsUtil.getFirstChildElementByTagNameNS(
			opDat, null, "operation-data")) != null)
		{
			opDat.removeChild(prevElement);
		}

		// Add new operation data
		if (operationData != null)
		{
			// A clone is appended so this object's element stays usable for further setTo calls on
			// other documents.
			Node newData = XdsUtil.cloneSubtree(
				opDat.getOwnerDocument(), operationData);
			opDat.appendChild(newData);
			// Namespace declarations are added after attaching so the copied subtree keeps its
			// prefixes resolvable in the new document.
			DOMUtil.addNamespaceDecls(newData);
		}
	}

	protected String operationID;
	protected Element operationData;
}
