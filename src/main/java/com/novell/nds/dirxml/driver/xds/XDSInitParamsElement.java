/*
 * Parses an <init-params> DOM element: it reads the src-dn attribute, turns each recognized child
 * section into its typed element, and checks the result. Parsing runs parseChildElement once per
 * child, which builds the typed element and calls a setter. That setter keeps only the first
 * section of each kind, counts every occurrence, and merges the parameters of the first options,
 * state and authentication sections into one shared map and list. validate then rejects repeated
 * sections and, in strict mode, out-of-order ones. Accessors expose the sections, a driver filter,
 * and the tree and container parts of src-dn, and the append methods create missing state
 * sections.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.DriverFilter;
import com.novell.nds.dirxml.driver.xds.util.XDSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Holds XDS information related to a <init-params> element within the DTD.
 * 
 */
public class XDSInitParamsElement extends ElementImpl{

   /**
    * Returned when there is no driver-filter section or that section has no children, so every
    * such caller gets this one shared instance.
    */
   public final static DriverFilter EMPTY_FILTER   = new DriverFilter();

   /**
    * These index noOfElements and TAG_NAMES. Their order only ties the two arrays together; the
    * required document order is enforced separately in validate.
    */
   private static final int INDEX_AUTHENTICATION_INFO = 0;
   private static final int INDEX_DRIVER_FILTER       = 1;
   private static final int INDEX_DRIVER_STATE        = 2; 
   private static final int INDEX_PUBLISHER_STATE     = 3; 
   private static final int INDEX_SUBSCRIBER_STATE    = 4;
   private static final int INDEX_DRIVER_OPTIONS      = 5; 
   private static final int INDEX_PUBLISHER_OPTIONS   = 6; 
   private static final int INDEX_SUBSCRIBER_OPTIONS  = 7;
   private static final int NO_OF_ELEMENTS            = 8;

   /**
    * Maps each index to its tag, so that a duplicate found by its counter index can be reported by
    * name.
    */
   private static final String [] TAG_NAMES = new String[NO_OF_ELEMENTS];
   static{
      TAG_NAMES[INDEX_DRIVER_FILTER]      = "driver-filter";
      TAG_NAMES[INDEX_AUTHENTICATION_INFO]= "authentication-info";
      TAG_NAMES[INDEX_DRIVER_STATE]       = "driver-state";
      TAG_NAMES[INDEX_PUBLISHER_STATE]    = "publisher-state";
      TAG_NAMES[INDEX_SUBSCRIBER_STATE]   = "subscriber-state";
      TAG_NAMES[INDEX_DRIVER_OPTIONS]     = "driver-options";
      TAG_NAMES[INDEX_PUBLISHER_OPTIONS]  = "publisher-options";
      TAG_NAMES[INDEX_SUBSCRIBER_OPTIONS] = "subscriber-options";
   }

   private String                     srcDN;
   /**
    * Occurrences of each section seen while parsing, including ignored repeats; validate treats
    * any count above 1 as an error.
    */
   private int                        [] noOfElements;
   private DriverFilter               filter;
  private XDSDriverFilterElement     driverFilter;
  private XDSAuthenticationInfoElement  authenticationInfo;
  private XDSDriverStateElement      driverState;
  private XDSPublisherStateElement   publisherState;
  private XDSSubscriberStateElement  subscriberState;
  private XDSDriverOptionsElement    driverOptions;
  private XDSPublisherOptionsElement publisherOptions;
  private XDSSubscriberOptionsElement subscriberOptions;
  /**
   * Parameters from all merged sections, keyed by tag name; a later parameter with the same tag
   * replaces the earlier map entry.
   */
  private Map                        paramMap;
  /**
   * Every merged parameter in parse order, repeats included, so this list can hold more entries
   * than paramMap.
   */
  private List                       paramList;
  /**
   * Cleared by addToMap once any tag name repeats across the merged sections; it is read through
   * uniqueParams.
   */
  private boolean                    unique;

	 XDSInitParamsElement(Element initParams, DocumentImpl myDocument)
		throws XDSParseException
	{
		super(initParams, myDocument);
		// init must run before parsing, because parseChildNodes calls parseChildElement, whose
		// setters update the counters, map and list. validate comes last because it reads the
		// counts and positions that parsing recorded.
		init();
		parseAttributes();
      parseChildNodes();
      validate();
	}

	 XDSInitParamsElement(DocumentImpl myDocument, Element myParentElement)
		{
			super(myDocument, myParentElement, "init-params");
		}

   private void init()
   {
      srcDN               = null;
      noOfElements        = new int[NO_OF_ELEMENTS];
      paramMap            = new HashMap(); /* no. of params unknown */
      paramList            = new ArrayList(); /* no. of params unknown */
      unique              = true;
      for(int i = 0; i<noOfElements.length; i++){
         noOfElements[i]= 0;
      }
      filter = null;
      driverFilter        = null;
      authenticationInfo  = null;
      driverState         = null;
      publisherState      = null;
      subscriberState     = null;
      driverOptions       = null;
      publisherOptions    = null;
      subscriberOptions   = null;
   }

  /**
   * See documentation for {@link ElementImpl#validate()}.
   */
   private void validate() 
		    throws XDSParseException{
      // Nothing is checked unless the owning document asked for validation.
      if(document.validate){
         // For example, a count of 2 for driver-options throws a duplicate-element error that
         // names driver-options.
         for(int i =0; i<NO_OF_ELEMENTS; i++){
            if(noOfElements[i] > 1){
               throw new XDSParseException(Errors.DuplicateElement(
                  TAG_NAMES[i]));
            }
         }
         // Strict mode requires the order authentication-info, driver-filter, driver-options,
         // subscriber-options, publisher-options, driver-state, subscriber-state, publisher-state.
         // The counter tracks the latest slot the next present section may take, and absent
         // sections do not advance it. Example: with driver-options at position 1 and
         // driver-filter at position 2, driver-filter is checked first against 1, and since 2 > 1
         // it throws.
         if(document.isStrict()){
            int position = 1;
            if(authenticationInfo != null){
               if(authenticationInfo.position() > position){
                  throw new XDSParseException(Errors.MisplacedElement
						  (tagName(),"authentication-info", position));
               }
               position++;
            }
            if(driverFilter != null){
               if(driverFilter.position() > position){
                  throw new XDSParseException(Errors.MisplacedElement
							(tagName(),"driver-filter", position));
               }
               position++;
            }
            if(driverOptions != null){
               if(driverOptions.position() > position){
                  throw new XDSParseException(Errors.MisplacedElement
							(tagName(),"driver-options", position));
               }
               position++;
            }
            if(subscriberOptions != null){
               if(subscriberOptions.position() > position){
                  throw new XDSParseException(Errors.MisplacedElement
							(tagName(),"subscriber-options", position));
               }
               position++;
            }
            if(publisherOptions != null){
               if(publisherOptions.position() > position){
                  throw new XDSParseException(Errors.MisplacedElement
							(tagName(),"publisher-options", position));
               }
               position++;
            }
            if(driverState != null){
               if(driverState.position() > position){
                  throw new XDSParseException(Errors.MisplacedElement
							(tagName(),"driver-state", position));
               }
               position++;
            }
            if(subscriberState != null){
               if(subscriberState.position() > position){
                  throw new XDSParseException(Errors.MisplacedElement
							(tagName(),"subscriber-state", position));
               }
               position++;
            }
            if(publisherState != null){
               if(publisherState.position() > position){
                  throw new XDSParseException(Errors.MisplacedElement
							(tagName(),"publisher-state", position));
               }
               position++;
            }
         }
      }
   }

   private void parseAttributes()
   {
      this.srcDN = this.attributeValueGet("src-dn");
   }

	/**
	 * XDSInitDocument.parameters refuses to extract parameters when this is false.
	 */
	boolean uniqueParams()
	{
		return unique;
	}

	public String rdn()
	{
		return XDSUtil.getRDN(srcDN);
	}

	public String treeName()
	{
		if(srcDN == null) return null;

		// Takes the text between the first and second backslash: for \TREE\O\OU that is TREE. With
		// one backslash, as in \TREE, it takes everything after it; with none, it takes the whole
		// src-dn.
		int firstSlash 	= srcDN.indexOf("\\");
		int secondSlash 	= srcDN.indexOf("\\", firstSlash +1);
		String name = null;
		if (firstSlash == -1)
			name = srcDN;
		else if (secondSlash == -1)
			name = srcDN.substring( firstSlash+1, srcDN.length());
		else
			name = srcDN.substring(firstSlash+1, secondSlash);


		// An empty result becomes null, as for a src-dn whose only backslash is its last
		// character.
		return  "".compareTo(name) == 0 ? null:name;
	}

	public String containerDN()
	{
		if(srcDN == null) return null;

		// Drops everything from the last backslash on: \TREE\O\OU gives \TREE\O, while \TREE gives
		// an empty string and so null. With no backslash, the whole src-dn is returned.
		int lastSlash = srcDN.lastIndexOf("\\");

		String dn = null;
		if ( lastSlash == -1)
			dn = srcDN;
		else
			dn = srcDN.substring(0, lastSlash);

		return "".compareTo(dn) == 0 ? null:dn;
	}

   public String getSrcDN()
   {
      return srcDN;
   }

   public XDSDriverFilterElement extractDriverFilterElement()
   {
      return driverFilter;
   }

   public DriverFilter driverFilter()
   {
     Lib.CheckContext(document.context, 0);
      // A missing or childless driver-filter yields the shared EMPTY_FILTER; otherwise a new
      // DriverFilter is built from the section's DOM element on every call.
      if(driverFilter == null || driverFilter.childElements().size() == 0)
	 {
		 return  EMPTY_FILTER;
	 }

      return new DriverFilter(driverFilter.domElement());
   }

   public XDSDriverOptionsElement extractDriverOptionsElement()
   {
     Lib.CheckContext(document.context, 0);
      return driverOptions;
   }

   public XDSSubscriberOptionsElement extractSubscriberOptionsElement()
   {
     Lib.CheckContext(document.context, 0);
        return subscriberOptions;
   }

   public XDSPublisherOptionsElement extractPublisherOptionsElement()
   {
     Lib.CheckContext(document.context, 0);
        return publisherOptions;
   }

   public XDSDriverStateElement extractDriverStateElement()
   {
     Lib.CheckContext(document.context, 0);
         return this.driverState;
   }

   public XDSSubscriberStateElement extractSubscriberStateElement()
   {
     Lib.CheckContext(document.context, 0);
        return this.subscriberState;
   }

   public XDSPublisherStateElement extractPublisherStateElement()
   {
     Lib.CheckContext(document.context, 0);
        return this.publisherState;
   }

   public XDSAuthenticationInfoElement extractAuthenticationInfoElement()
   {
     Lib.CheckContext(document.context, 0);
      return authenticationInfo;
   }

   Map paramMap(){
      return paramMap;
   }

   List paramList(){
      return paramList;
   }

   /**
    * Walks the section's children, skips anything that is not a ParamElement, and records each
    * parameter in both paramMap and paramList.
    */
   private void addToMap(ParamParent parent){
      ListIterator c = parent.childElements().listIterator(); 
      while(c.hasNext()){
         Object o = c.next(); 
         if(o instanceof ParamElement){ 
            ParamElement p = (ParamElement)o; 
            o = paramMap.put(p.tagName(), p); 
				paramList.add(p);

            // put returned an earlier parameter with this tag, so the tag repeats; the map now
            // keeps the later parameter while the list keeps both.
            if(o != null){
               unique = false;
            }
         }
      }
   }
		
                             
   private void setAuthenticationInfo(XDSAuthenticationInfoElement someElement)
   {
      // Only the first authentication-info is kept and merged into the parameters; repeats are
      // still counted so that validate can reject them.
      if(this.authenticationInfo == null){
         this.authenticationInfo= someElement;
			addToMap(this.authenticationInfo);
      }
      noOfElements[INDEX_AUTHENTICATION_INFO]++;
   }

   private void setDriverFilter(XDSDriverFilterElement someElement)
   {
      // The driver filter is kept but, unlike the options and state sections, is not merged into
      // the parameter map.
      if(this.driverFilter == null){
		  this.driverFilter = someElement;
	  }
      noOfElements[INDEX_DRIVER_FILTER]++;
   }

   private void setDriverState(XDSDriverStateElement someElement)
   {
		   if(this.driverState == null){
			   this.driverState  = someElement;
				addToMap(this.driverState);
			}
		   noOfElements[INDEX_DRIVER_STATE]++;
   }
   private void setPublisherState(XDSPublisherStateElement someElement)
   {
		   if(this.publisherState == null){
			   this.publisherState  = someElement;
				addToMap(this.publisherState);
			}
		   noOfElements[INDEX_PUBLISHER_STATE]++;
   }
   private void setSubscriberState(XDSSubscriberStateElement someElement)
   {
		   if(this.subscriberState == null){
			   this.subscriberState  = someElement;
				addToMap(this.subscriberState);
			}
		   noOfElements[INDEX_SUBSCRIBER_STATE]++;
   }
   private void setDriverOptions(XDSDriverOptionsElement someElement)
   {
		   if(this.driverOptions == null){
			   this.driverOptions  = someElement;
				addToMap(this.driverOptions);
			}
		   this.noOfElements[INDEX_DRIVER_OPTIONS]++;
   }
   private void setPublisherOptions(XDSPublisherOptionsElement someElement)
   {
		   if(this.publisherOptions == null){
			   this.publisherOptions  = someElement;
				addToMap(this.publisherOptions);
			}
		   this.noOfElements[INDEX_PUBLISHER_OPTIONS]++;
   }
   private void setSubscriberOptions(XDSSubscriberOptionsElement someElement)
   {
		   if(this.subscriberOptions == null){
			   this.subscriberOptions  = someElement;
				addToMap(this.subscriberOptions);
			}
		   this.noOfElements[INDEX_SUBSCRIBER_OPTIONS]++;
   }
   
   protected ElementImpl parseChildElement(Element childElement, 
                                          String tagName, 
														int position, 
                                          int noOfElements)
			   throws XDSParseException{

		ElementImpl child = null;

      // Each recognized tag builds its typed element from the DOM child and passes it to the
      // matching setter. The noOfElements parameter shadows the counter field and is not used
      // here.
      if("authentication-info".compareTo(tagName) == 0){
         child = new XDSAuthenticationInfoElement(childElement, document);
         this.setAuthenticationInfo((XDSAuthenticationInfoElement)child);
      }
      else if("driver-filter".compareTo(tagName) == 0){
         child = new XDSDriverFilterElement(childElement, document);
         this.setDriverFilter((XDSDriverFilterElement)child);
      }
      else if("driver-state".compareTo(tagName) == 0){
         child = new XDSDriverStateElement(childElement, document);
         this.setDriverState((XDSDriverStateElement)child);
      }
      else if("publisher-state".compareTo(tagName) == 0){
         child = new XDSPublisherStateElement(childElement, document);
         this.setPublisherState((XDSPublisherStateElement)child);
      }
      else if("subscriber-state".compareTo(tagName) == 0){
         child = new XDSSubscriberStateElement(childElement, document);
         this.setSubscriberState((XDSSubscriberStateElement)child);
      }
      else if("driver-options".compareTo(tagName) == 0){
         child = new XDSDriverOptionsElement(childElement, document);
         this.setDriverOptions((XDSDriverOptionsElement)child);
      }
      else if("publisher-options".compareTo(tagName) == 0){
         child = new XDSPublisherOptionsElement(childElement, document);
         this.setPublisherOptions((XDSPublisherOptionsElement)child);
      }
      else if("subscriber-options".compareTo(tagName) == 0){
         child = new XDSSubscriberOptionsElement(childElement, document);
         this.setSubscriberOptions((XDSSubscriberOptionsElement)child);
      }
		// Tags not listed above leave child null.
		return child;
   }
   /**
    * Returns the existing driver-state section or, if there is none, creates one under this
    * element. A created section is neither counted nor merged into the parameters, and later calls
    * return the same object.
    */
   public XDSDriverStateElement appendDriverStateElement(){
      Lib.CheckContext(document.context,  1);

	  if(this.driverState == null)
	  { 
		  driverState = new XDSDriverStateElement(document, element);
	  }
	  return this.driverState;
   }

   public XDSPublisherStateElement appendPublisherStateElement()
   {
      Lib.CheckContext(document.context,  1);
	  if(this.publisherState == null)
	  {
		  publisherState = new XDSPublisherStateElement(document, element);
	  }
	  return this.publisherState;
   }

   public XDSSubscriberStateElement appendSubscriberStateElement()
   {
      Lib.CheckContext(document.context,  1);
	  if(this.subscriberState == null)
	  {
		   subscriberState = new XDSSubscriberStateElement(document, element);
	  }
	  return this.subscriberState;
   }
}
