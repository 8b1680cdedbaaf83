/*
 * Wraps a <driver-options> DOM element and lets shared Lib helpers parse its children and answer
 * parameter queries. Its state is three one-element arrays holding a parameter map, a parameter
 * list and an instance list. The constructor seeds them with empty collections in init before
 * parseChildNodes runs, because parsing calls parseChildElement, which hands the list and instance
 * holders to the helper. Lookups by tag name, bulk extraction into a caller's map and instance
 * extraction all read those same holders afterwards.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Holds XDS information related to a <driver-options> element.
 * 
 */
public class XDSDriverOptionsElement extends ElementImpl implements OptionsParent
{
   
   /**
    * Held in a one-element array so that a helper given the array can replace the stored map, and
    * this element then sees the change.
    */
   private Map        [] paramMap;
   private List       [] paramList;
   private List       [] instances;

   XDSDriverOptionsElement(Element myElement, DocumentImpl myDocument)
		throws XDSParseException
	{
		super(myElement,myDocument);
		init();
      parseChildNodes();
	}
   
  /**
   * See documentation for {@link ElementImpl#init()}.
   */
   private void init(){
		   paramMap      = new Map        [1];
         paramList     = new List       [1];
         instances     = new List       [1];
         paramMap [0]  = XDS.EMPTY_MAP;
         paramList[0]  = Collections.EMPTY_LIST;
         instances[0]  = Collections.EMPTY_LIST;
			anyContent    = true;
	}

   protected ElementImpl parseChildElement(Element childElement, String tagName, 
                                          int position, int noOfElements) 
      throws XDSParseException
   { return Lib.OptionsElement_parseChildElement(this, childElement, 
                                                tagName, position, noOfElements,
                                                paramList, instances);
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

   public List extractInstanceElements(){
      return Lib.GetElements(this, instances);
   }
}
