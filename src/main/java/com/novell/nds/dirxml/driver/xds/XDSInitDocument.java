package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.DriverFilter;
import com.novell.nds.dirxml.driver.XmlDocument;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Holds XDS information for a <code>&lt;init-params&gt;</code> document.
 * 
 */
public class XDSInitDocument extends DocumentImpl 
	                          implements ReadableDocument {

 private   XDSInitParamsElement initParams;

 public XDSInitDocument(XmlDocument xdsXML)
			                  throws XDSParseException { 
     super(xdsXML, "input", 0, DEFAULT_READ_VALIDATION_LEVEL);
     // init() clears initParams before parsing, and validate() runs afterwards, so it sees whether
     // parsing found an <init-params> element.
     init();
     parseChildNodes();
     validate();
  }

   private void init(){
   	initParams = null;
   }

  /**
   * See documentation for {@link ElementImpl#validate()}.
   */
   private void validate() 
      throws XDSParseException{
      // A missing <init-params> is only an error when validation is on. Otherwise the accessors
      // return null, or the empty filter.
      if(validate && initParams == null){
         throw  new XDSParseException(Errors.NoElement
            ("init-params"));
      }
   }

	/**
	 * @see
	 * DocumentImpl#parseChildElement(Element domElement, String tagName,
	 * int position, int noOfElements)
	 */
	 protected ElementImpl parseChildElement(Element domElement, String tagName,
															int position, int noOfElements)
		                                    throws XDSParseException{


		ElementImpl child = null;

		if ("init-params".compareTo(tagName) == 0)
		{
			child = new XDSInitParamsElement(domElement, this);

			// Only the first <init-params> is kept. Later ones are still parsed and returned as
			// children, but no accessor reads them.
			if (initParams == null)
				initParams = (XDSInitParamsElement)child;
		}

		return child;

	}

  /**
   * See documentation in {@link ReadableDocument#extractSourceElement()}.
   */
   public XDSSourceElement extractSourceElement(){
      return Lib.ReadableDocument_sourceElement(this);
   }

  /**
   * Returns the driver filter of the <init-params> element, or an empty
   * filter if there is none.
   */
   public DriverFilter driverFilter(){
      Lib.CheckContext(context,0);
      return initParams == null ? 
             XDSInitParamsElement.EMPTY_FILTER :
             initParams.driverFilter();
   }

  /**
   * Returns the src-dn of the <init-params> element, or null if there is none.
   */
   public String srcDN(){
					return initParams == null ?  null : initParams.getSrcDN();
			}

	public String rdn() {
		return initParams == null ? null : initParams.rdn();
	}

	public String treeName() {
		return initParams == null ? null : initParams.treeName();
	}

	public String containerDN() {
		return initParams == null ?  null : initParams.containerDN();
	}

  /**
   * Fills the given parameters from the <init-params> element; without one,
   * every required parameter is reported as missing.
   */
   public void parameters(Map params)throws XDSParameterException{
      Lib.CheckContext(context,0);

		// Without <init-params>, one exception is built for each required parameter and linked
		// through setNext in the map's iteration order. Only the head is thrown, and it is thrown
		// only if at least one parameter was required.
		if(initParams==null){
			XDSParameterException first    = null;
			XDSParameterException last     = null;
			XDSParameterException current  = null;
			
			Iterator p = params.values().iterator();

			while ( p.hasNext() ) {

				Parameter param = (Parameter) p.next();

				if ( param.isRequired() ) {
					
					current = new XDSParameterException(
								"Missing required parameter " +
								param.getParamInfo() + ".");

					if (last == null) {

						first = current;
						last = current;
					}
					else {
						last.setNext(current);
						last = current;
					}
				}
			}

			if ( first != null )
				throw first;
			}
      else {
			// A tag name repeated across the option, state or authentication sections refuses
			// extraction, so no parameter is filled.
			if(!initParams.uniqueParams())
				throw new XDSParameterException("Initialization document " +
	                                       "contains one or more parameters " +
		                                    "with the same tag name.  Parameter " +
	                                       "tag names must be unique.");

			Lib.ExtractParams(initParams.paramMap(), initParams.paramList(), params);
		}
   }
   

  /**
   * See documentation in {@link ReadableDocument#getDTDVersion()}.
   */
   public DTDVersion getDTDVersion(){
      return Lib.ReadableDocument_dtdVersion(this);
   }

  /**
   * Returns the <init-params> element, or null if there is none.
   */
   public XDSInitParamsElement extractInitParamsElement(){
      Lib.CheckContext(context, 0);
      return initParams;
   }

   public List childElements() {
      return super.childElements();
   }

}
