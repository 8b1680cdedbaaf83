/*
 * Wraps a <driver-state> DOM element and passes child parsing and parameter lookups to shared Lib
 * helpers. A parameter map and a parameter list, each in a one-element array, are seeded with
 * empty collections in init before parseChildNodes runs. Parsing hands the list holder to the
 * helper, and later lookups by tag name or into a caller's map read both holders.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Holds XDS information related to a <driver-state> element within the DTD.
 * 
 */
public class XDSDriverStateElement extends ElementImpl implements StateParent
{

   private Map        [] paramMap;
   private List       [] paramList;

   /**
    * init must come before parseChildNodes, because parsing calls parseChildElement and so needs
    * the holders in place.
    */
   XDSDriverStateElement(Element myElement, DocumentImpl myDocument)
		throws XDSParseException
	{
		super(myElement,myDocument);
		init();
      parseChildNodes();
	}

   /**
    * Creates a fresh <driver-state> element under the given parent instead of parsing an existing
    * one, as the init-params element's appendDriverStateElement does.
    */
   XDSDriverStateElement(DocumentImpl myDocument, Element myParentElement)
   {
      super(myDocument, myParentElement, "driver-state");
   }

   
  /**
   * See documentation for {@link ElementImpl#init()}.
   */
   private void init(){
		   paramMap      = new Map        [1];
         paramList     = new List       [1];
         paramMap [0]  = XDS.EMPTY_MAP;
         paramList[0]  = Collections.EMPTY_LIST;
			anyContent    = true;
	}

   protected ElementImpl parseChildElement(Element childElement, String tagName, 
                                          int position, int noOfElements) 
      throws XDSParseException
   { return Lib.StateElement_parseChildElement(this, childElement, 
                                                tagName, position, noOfElements,
                                                paramList);
   }

   public ParamElement paramElement(String tagName)
		throws XDSParameterException
	{
		return Lib.ParamParent_paramElement(this, paramMap, paramList, tagName); 
	}

	public String paramText(String tagName)
		throws XDSParameterException
	{
		return Lib.ParamParent_paramText(this, paramMap, paramList, tagName); 
	}

	/**
	 *  See documentation in
	 *  {@link com.novell.nds.dirxml.driver.DriverShim#init},
	 *  {@link com.novell.nds.dirxml.driver.DriverShim#publisherConfig}, and
	 *  {@link com.novell.nds.dirxml.driver.DriverShim#subscriberConfig}.
	 */
	public void parameters(Map params)
		throws XDSParameterException
	{
		Lib.ExtractParams(this, paramMap, paramList, params); 
	}

}
