/*
 * Turns directory operation elements into lists of LogEvent records and supplies the constants and
 * level and ID conversions those records use. getEventIDFromOperation maps an operation name to a
 * numeric event ID, and getOperationEvents uses that ID to pull the target, subtarget and text
 * fields from the element's attributes and children. When the component's LogSettings enable
 * per-value events, getOperationEvents also adds one extra event for each attribute value.
 * getElementContent renders each value as text or serialized markup. It uses the sensitive-element
 * map that setSensitiveElements stores in shared static state under the gate lock.
 */
package com.novell.nds.dirxml.engine;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
Events is a class that contains constants and helper functions related to events.
*/

public class Events
{
   /**
    * Offset that ontarioEvent adds to a local event ID, so local ID 8 becomes 196616.
    */
   public static final int APPLICATION_ID = 196608;

   /**
   Constants for event severity level.
   */

   public static final int LOG_EMERGENCY  = 1;
   public static final int LOG_ALERT      = 2;
   public static final int LOG_CRITICAL   = 3;
   public static final int LOG_ERROR      = 4;
   public static final int LOG_WARNING    = 5;
   public static final int LOG_NOTICE     = 6;
   public static final int LOG_INFO       = 7;
   /**
    * LOG_DEBUG has no case in convertToIDMLevel, so it falls to that method's default result of 2.
    */
   public static final int LOG_DEBUG      = 8;

   /**
   Possible mime types
   */

   public static final long MIME_UNKNOWN        = 0x00000000;
   public static final long MIME_TEXT_PLAIN     = 0x00000001;
   public static final long MIME_TEXT_HTML      = 0x00000002;
   public static final long MIME_TEXT_XML       = 0x00000003;
   public static final long MIME_APPLICATION_OCTET_STREAM = 0x00000004;

   public static final int MAX_TEXT_LENGTH = 256;

   /**
   Values for EventData target type.
   */
   final static int NONE                 = 0;
   /**
    * Stored in LogEvent.targetType: getOperationEvents uses SLASH_NOTATION when the target came
    * from a dest-dn attribute and DIRXML_ASSOCIATION when it fell back to the association value.
    */
   public final static int SLASH_NOTATION       = 1;
   public final static int DOT_NOTATION        = 2;
   public final static int LDAP_NOTATION          = 3;
   public final static int DIRXML_ASSOCIATION     = 4;

   /**
   Struct used to return events to be logged
   */
   public static class LogEvent
   {
      /**
       * Used by getOperationEvents; level is left at -1 because these events take no explicit
       * severity.
       */
      public LogEvent(int eventID,
                      String target,
                      long targetType,
                      String subTarget,
                      String text1,
                      String text2,
                      String text3,
                      long value1,
                      Object data)
      {
         this.eventID = eventID;
         this.level = -1;
         this.target = target;
         this.targetType = targetType;
         this.subTarget = subTarget;
         this.text1 = text1;
         this.text2 = text2;
         this.text3 = text3;
         this.value1 = value1;
         this.blob = data;
      }

      /**
       * Short form with an explicit level: target is null and targetType 0, the first text
       * argument is stored as subTarget, and the second is stored both as text1 and as the data
       * object.
       */
      public LogEvent(int eventID, int level,
                      String text1,
                      String text3)
      {
         this.eventID = eventID;
         this.level = level;
         this.target = null;
         this.targetType = 0;
         this.subTarget = text1;
         this.text1 = text3;
         this.text2 = null;
         this.text3 = null;
         this.value1 = 0;
         this.blob = text3;
      }

      /**
       * Full form that sets every field, including the level, exactly as passed.
       */
      public LogEvent(int eventID, int level, String target, long targetType, String subTarget, String text1, String text2, String text3, long value1, Object data)
      {
         this.eventID = eventID;
         this.level = level;
         this.target = target;
         this.targetType = targetType;
         this.subTarget = subTarget;
         this.text1 = text1;
         this.text2 = text2;
         this.text3 = text3;
         this.value1 = value1;
         this.blob = data;
      }

      public String getTarget() {return target;}
      public String getSubTarget() {return subTarget;}
      public long getTargetType() {return targetType;}
      public String getText1() {return text1;}
      public String getText2() {return text2;}
      public String getText3() {return text3;}
      public long getValue1() {return value1;}
      public int getEventID() {return eventID;}
      public int getLevel() {return level;}
      public Object getData() {return blob;}

      protected String target;         // dest dn or association most of the time.
      protected long targetType;      // 0 -- None
                                      // 1 -- Slash notation
                                      // 2 -- Dot notation
                                      // 3 -- LDAP notation
                                      // 4 -- Association
      protected String subTarget;      // General text
      protected String text1;         // General text depending on event type
                                      // class name, new name, attribute value
      protected String text2;         // Source dn.
      protected String text3;         // Event id of the operation.
      protected long value1;          // General numeric data.
      protected int eventID;
      protected int level;
      protected Object blob;
   }

   /**
    * Map handed to Trace_DOMWriter by getElementContent so that listed elements are treated as
    * sensitive during serialization; it stays null until setSensitiveElements is called.
    */
   protected static Map elementMap = null;
   protected static Object gate = new Object();
   
   /**
    * Replaces the shared map under the gate lock; getElementContent reads whatever map is current
    * when it serializes.
    */
   static void setSensitiveElements(Map map)
   {
      synchronized(gate)
      {
         elementMap = map;
      }
   }
   
   /**
    * Adds APPLICATION_ID to a local event number, so for example 42 becomes 196650.
    */
   public static int ontarioEvent(int event)
   {
      return event + APPLICATION_ID;
   }

   /**
    * Example: logger level 2 becomes LOG_WARNING (5), and any value outside 0 to 4, such as -1 or
    * 7, becomes LOG_NOTICE.
    */
   public static int convertLevel(int level)
   {
      int out;

      // Logger levels 0-4 (lowest to highest severity) to event severity levels
      switch (level)
      {
         case 0:
            out = LOG_INFO;
            break;

         case 1:
            out = LOG_NOTICE;
            break;

         case 2:
            out = LOG_WARNING;
            break;

         case 3:
            out = LOG_ERROR;
            break;

         case 4:
            out = LOG_EMERGENCY;
            break;

         default:
            out = LOG_NOTICE;
      }
      return out;
   }

   /**
    * Roughly the reverse of convertLevel: the three most severe levels all become 4, and unmatched
    * values such as LOG_DEBUG become 2. A round trip from 4 gives LOG_EMERGENCY and then 4 again.
    */
   public static int convertToIDMLevel(int level)
   {
      int out;

      switch (level)
      {
         case Events.LOG_EMERGENCY:
         case Events.LOG_ALERT:
         case Events.LOG_CRITICAL:
            out = 4;
            break;

         case Events.LOG_ERROR:
            out = 3;
            break;

         case Events.LOG_WARNING:
            out =  2;
            break;

         case Events.LOG_NOTICE:
            out =  1;
            break;

         case Events.LOG_INFO:
            out =  0;
            break;

         default:
            out = 2;
      }
      return out;
   }


   /**
   Convert the status string associated with a status-event to an eventID
   @param status The status string to convert
   @return The corresponding event ID. 6 (generic status) if no match.
   */
   public static int getStatusEventID(String status)
   {
      // Matching is exact and case-sensitive, so "Error" gives 6; status must be non-null or
      // equals throws NullPointerException.
      if (status.equals("success"))      return 1;
      if (status.equals("retry"))         return 2;
      if (status.equals("warning"))      return 3;
      if (status.equals("error"))         return 4;
      if (status.equals("fatal"))         return 5;
      return 6;
   }

   /**
   Returns the event ID corresponding to a few selected operations.
   @param op the command
   @param status the status string, used for status operations
   @return the corresponding event ID
   */
   public static int getEventIDFromOperation(String op, String status)
   {
      // Matching is exact and case-sensitive. modify-association shares ID 13 with
      // add-association, status is resolved through getStatusEventID, and any other name gives 40.
      if (op.equals("query"))          return 7;
      if (op.equals("add"))            return 8;
      if (op.equals("delete"))         return 9;
      if (op.equals("modify"))         return 10;
      if (op.equals("rename"))         return 11;
      if (op.equals("move"))            return 12;
      if (op.equals("add-association"))   return 13;
      if (op.equals("remove-association")) return 14;
      if (op.equals("modify-association")) return 13;
      if (op.equals("status"))           return getStatusEventID(status);
      if (op.equals("query-schema"))      return 15;
      if (op.equals("check-password"))   return 16;
      if (op.equals("check-object-password")) return 17;
      if (op.equals("modify-password")) return 18;
      if (op.equals("get-named-password")) return 45;

      return 40;
   }

   /**
   Returns "\Engine" or "\Driver", depending on whether the
   component is the engine or a driver.
   @param componentEnum 0 for the engine, anything else for a driver
   */
   public static String Component(int componentEnum)
   {
      // Any non-zero value, including negatives, selects the driver name.
      String componentName = null;

      if (componentEnum == 0)
      {
         componentName = new String("\\Engine");
      }
      else
      {
      componentName = new String("\\Driver");
      }

      return componentName;
   }

   /**
   Build an array of log events for the source document of an operation.
   There may be multiple events constructed for the same operation, i.e., one per
   attribute value when attribute debug events are enabled.
   @param eventID the event id extracted from the operation element
   @param operationElement the operation itself
   @return the log events, or null for status events, which are logged directly
   */

   public static ArrayList getOperationEvents(int eventID, Element operationElement, int component)
   {
      // Passes a null dnContext, so a check-password event (16) built through this overload has a
      // null target.
      return getOperationEvents(eventID, operationElement, null, component);
   }

   /**
    * Steps: resolve a default target, then fill the event fields by event ID, then add the base
    * event. After that, for add (8) or modify (10), it may add one event per attribute value if
    * the component's LogSettings enable those events. IDs that no case handles, such as 40, keep
    * the default target and null text fields.
    */
   public static ArrayList getOperationEvents(int eventID,
                                              Element operationElement,
                                              String dnContext,
                                              int component)
   {
      Element contentElement = null;
      String target = null;
      long targetType = NONE;
      String subTarget = null;
      String text1 = null;
      String text2 = null;
      String text3 = null;
      long value1 = 0;
      ArrayList logEvents = new ArrayList();


      // query-schema, add-association and remove-association
      if (eventID != 15
          && eventID != 13
          && eventID != 14)
      {
         // getAttributeNS returns an empty string for a missing attribute, so the length test
         // catches both cases and switches to the association value as the target.
         target = operationElement.getAttributeNS(null, "dest-dn");
         if (target == null || target.length() == 0)
         {
            // Look for source document association instead
            target = XdsUtil.getAssociationValue(operationElement);
            targetType = DIRXML_ASSOCIATION;
         }
         else
         {
            targetType = SLASH_NOTATION;
         }
      }


      // Each case sets only the fields meaningful for that operation; fields it does not touch
      // stay null, or 0 for value1.
      switch (eventID)
      {
         // status events
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         {
            // Status operations are written straight to the status log, and the caller receives
            // null rather than a list, so callers must check for null before iterating.
            StatusLog.log(operationElement);
            return null;
         }

         // add, delete, modify, modify-password
         case 8:
         case 10:
         case 9:
         case 18:
         {
            // add, delete, modify and modify-password share one layout: a fixed subtarget label
            // with the class name as text1.
            subTarget = "Object Class";
            text1 = operationElement.getAttributeNS(null, "class-name");
            text2 = operationElement.getAttributeNS(null, "src-dn");
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }

         // rename
         case 11:
         {
            subTarget = operationElement.getAttributeNS(null, "class-name");
            // If there is no new-name child, text1 stays null.
            contentElement = XdsUtil.getFirstChildElementByTagNameNS(operationElement, null, "new-name");
            if (contentElement != null)
            {
               text1 = XdsUtil.getChildText(contentElement);
            }
            text2 = operationElement.getAttributeNS(null, "src-dn");
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }

         // move
         case 12:
         {
            // For a move, the parent's dest-dn becomes the subtarget and the parent's association
            // becomes text1; both stay null when there is no parent child.
            contentElement = XdsUtil.getFirstChildElementByTagNameNS(operationElement, null, "parent");

            if (contentElement != null)
            {
               subTarget = contentElement.getAttributeNS(null, "dest-dn");
               text1 = XdsUtil.getAssociationValue(contentElement);
            }
            text2 = operationElement.getAttributeNS(null, "src-dn");
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }

         // add-association
         case 13:
         {
            // add-association skipped the default target step, so the target comes straight from
            // dest-dn and is labeled SLASH_NOTATION even when that attribute is empty.
            target = operationElement.getAttributeNS(null, "dest-dn");
            targetType = SLASH_NOTATION;
            subTarget = "DirXML-Associations";
            text1 = XdsUtil.getChildText(operationElement);
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }

         // query
         case 7:
         {
            subTarget = operationElement.getAttributeNS(null, "scope");
            text1 = operationElement.getAttributeNS(null, "class-name");
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }

         // remove-association
         case 14:
         {
            // remove-association also skipped the default step, so its target stays null and
            // targetType stays NONE.
            subTarget = "DirXML-Associations";
            text1 = XdsUtil.getChildText(operationElement);
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }

         // query-schema
         case 15:
         {
            // query-schema records only the event-id; its target stays null.
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }

         // check-password
         case 16:
         {
            // The target is the caller's DN context rather than anything in the element.
            target = dnContext;
            targetType = SLASH_NOTATION;
            break;
         }

         // check-object-password
         case 17:
         {
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }

         // get-named-password
         case 45:
         {
            text1 = XdsUtil.getChildText(operationElement);
            text3 = operationElement.getAttributeNS(null, "event-id");
            break;
         }
      }

      // The base event is always the first entry and carries the whole operation element as its
      // data.
      logEvents.add(new LogEvent(eventID, target, targetType, subTarget, text1, text2, text3, value1, operationElement));

      // Per-component settings decide whether per-value events are generated.
      LogSettings ls = PersistentLog.getChannelSettings(component);

      if (eventID == 8)
      {
         // Event 47 (added attribute value) drives the per-value expansion for adds;
         // LogSettings.addEvent turns 47 on whenever 42 is added.
         if (ls.filter(47))
         {
            Element[] addAttrElements = XdsUtil.getChildElementsByTagNameNS(operationElement, null, "add-attr");

            for (int i = 0; i < addAttrElements.length; i++)
            {
               Element[] addAttrValue = XdsUtil.getChildElementsByTagNameNS(addAttrElements[i], null, "value");
               String attrName = addAttrElements[i].getAttributeNS(null, "attr-name");
               for (int j = 0; j < addAttrValue.length; j++)
               {
                  String attrValue = null;
                  long flags = 0;
                  if (attrName.equalsIgnoreCase("nspmDistributionPassword"))
                  {
                     // For these two attributes the real value is never read; a message text is
                     // logged in its place.
                     attrValue = Warnings.getMessage(8000, "nspmDistributionPassword");
                  }
                  else if (attrName.equalsIgnoreCase("SAS:Login Configuration"))
                  {
                     attrValue = Warnings.getMessage(8000, "SAS:Login Configuration");
                  }
                  else
                  {
                     // May return null when the attribute is sensitive or the value is empty; the
                     // event is still added, with a null text1 and null data.
                     attrValue = getElementContent(attrName, addAttrValue[j], false);
                  }
                  logEvents.add(new LogEvent(47, target, targetType, attrName, attrValue, text2, text3, flags, attrValue));
               }
            }
            // An add with per-value logging returns here; the modify block below only applies to
            // event 10 anyway.
            return logEvents;
         }
      }
      if (eventID == 10)
      {
         // If any one of the three is enabled, all three kinds of event are generated for every
         // modify-attr.
         if (ls.filter(41) ||
             ls.filter(42) ||
             ls.filter(43))
         {
            Element[] modifyAttrElements = XdsUtil.getChildElementsByTagNameNS(operationElement, null, "modify-attr");

            for (int i = 0; i < modifyAttrElements.length; i++)
            {
               Element modifyAttrElement = modifyAttrElements[i];
               String attrName = modifyAttrElement.getAttributeNS(null, "attr-name");

               Element removeAllElement = XdsUtil.getFirstChildElementByTagNameNS(modifyAttrElement, null, "remove-all-values");
               if (removeAllElement != null)
               {
                  // One event records that all values of the attribute were removed, with no value
                  // text and no data object.
                  logEvents.add(new LogEvent(41, target, targetType, attrName, null, text2, text3, value1, null));
               }

               // This is a descendant search, so values under both add-value and remove-value
               // children are returned, in document order.
               NodeList ops = modifyAttrElement.getElementsByTagNameNS(null, "value");
               Element node = null;
               int valueIndex = 0;
               // NodeList.item returns null past the last index, which ends the loop.
               while ((node = (Element)ops.item(valueIndex++)) != null)
               {
                  value1 = 0;
                  // 42 for added values, 43 for removed values
                  int eventId = 42;
                  // The parent's qualified name decides the event: a value inside remove-value
                  // gives 43 and any other value gives 42.
                  String parentLocalName = ((Element)node.getParentNode()).getNodeName();
                  if (parentLocalName.equals("remove-value"))
                  {
                     eventId = 43;
                  }
                  String attrValue = null;
                  if (attrName.equalsIgnoreCase("nspmDistributionPassword"))
                  {
                     attrValue = Warnings.getMessage(8000, "nspmDistributionPassword");
                  }
                  else if (attrName.equalsIgnoreCase("SAS:Login Configuration"))
                  {
                     attrValue = Warnings.getMessage(8000, "SAS:Login Configuration");
                  }
                  else
                  {
                     attrValue = getElementContent(attrName, node, false);
                  }
                  // The value string serves both as text1 and as the event data.
                  logEvents.add(new LogEvent(eventId, target, targetType, attrName, attrValue, text2, text3, value1, attrValue));
               }
            }
         }
      }

      // Reached for every non-status event, with the base event first and any per-value events
      // after it.
      return logEvents;
   }

   /**
   Extract the content of an element and return it as a string.
   @param attrName attribute name checked for sensitivity, or null
   @param elem the element to extract from
   @param allData true to serialize the element itself, false for its children
   @return the content of the element, or null if sensitive or empty
   */

   public static String getElementContent(String attrName, Element elem, boolean allData)
   {
      // Sensitive attributes are rejected before any DOM work, so nothing about their content is
      // copied or serialized.
      if (attrName != null && Driver.isSensitiveAttr(attrName))
      {
         return null;
      }

      Node           node;
      String         content;
      // Content is gathered into a fragment from the element's own document so that one writer can
      // serialize mixed children.
      DocumentFragment docfrag = elem.getOwnerDocument().createDocumentFragment();

      if (!allData)
      {
         node = elem.getFirstChild();

         if (node == null)
         {
            return null;
         }

         do
         {
            // Every child is copied except a non-namespaced operation-data element; a value
            // holding only such an element ends up with an empty fragment.
            if (node.getNodeType() != Node.ELEMENT_NODE ||
                node.getNamespaceURI() != null ||
                !node.getLocalName().equals("operation-data"))
            {
               XdsUtil.graftSubtree(docfrag, node);
            }
         }
         while ((node = node.getNextSibling()) != null);
      }
      else
      {
         XdsUtil.graftSubtree(docfrag, elem);
      }

      // An empty fragment means the element had no content left to log, so the result is null.
      node = docfrag.getFirstChild();

      if (node == null)
      {
         return null;
      }

      // Example: <value>abc</value> yields "abc" directly, while <value>abc<x/></value> or a lone
      // CDATA child is serialized as indented markup without an XML declaration.
      if (allData || node != docfrag.getLastChild() ||
          node.getNodeType() != Node.TEXT_NODE)
      {
         StringWriter sr = new StringWriter();
         Trace_DOMWriter serializer = new Trace_DOMWriter(docfrag, sr);
         serializer.setWriteDeclaration(false);
         serializer.setIndent(true);
         // Passes the shared map from setSensitiveElements so that listed elements are handled as
         // sensitive in the output.
         serializer.setSensitiveElements(Events.elementMap);
         try
         {
            serializer.write();
         }
         catch (IOException e)
         {
            // A serialization failure gives null, the same result as empty or sensitive content.
            return null;
         }
         content = sr.toString();
      }
      else
      {
         /*
          *  if there is only one child and it's a text node, we can
          *  just use its value
          */
         content = node.getNodeValue();
      }

      return (content);
   }

}
