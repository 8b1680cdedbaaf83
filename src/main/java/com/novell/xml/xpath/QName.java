package com.novell.xml.xpath;

import com.novell.xml.util.XMLUtil;

/**
 * A prefix and local name as read by the Scanner. The prefix is "" when the name has none.
 */
class QName
   {
   /**
    * Neither value is checked. isEmpty reads the name, so the name must not be null.
    */
   QName(String prefix, String name)
      {
      this.prefix = prefix;
      this.name = name;
      }

   String getPrefix()
      {
      return prefix;
      }

   String getName()
      {
      return name;
      }

   /**
    * True when no name was read: the name is empty or does not start with an NCName start
    * character (scanNCName always keeps the first character it is given).
    */
   boolean isEmpty()
      {
      // "" counts as empty, and so does "1a", whose first character cannot start an NCName.
      return name.length() == 0 || !XMLUtil.isNCName(name.charAt(0));
      }

   private final String prefix;
   private final String name;
   }
