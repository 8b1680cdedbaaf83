/*
 * Holds one channel's logging level, its limit and a per-event-ID on/off table that filter
 * consults to decide whether an event is logged. setLevel loads a preset group of IDs for the
 * error, warning and all-status levels. For LOG_SPECIFIC_EVENTS it leaves the table to be filled
 * through addEvent or setEventList. Switching to a different level clears the table first, so
 * specific events must be added after the level is set. getLogTimestamp stamps events in order,
 * using shared static state under eventGate to number stamps taken in the same millisecond.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.util.DxConst;

import java.util.Date;

/**
   Settings used to check if events should be logged. 
   */
    
class LogSettings
{
   public static final int LOG_ERRORS = 0;
   public static final int LOG_WARNINGS = 1;
   public static final int LOG_TIME_ONLY = 2;
   public static final int LOG_TURNED_OFF = 3;
   public static final int LOG_ALL_STATUS_MESSAGES = 4;
   public static final int LOG_SPECIFIC_EVENTS = 5;
   public static final int DEFAULT_LOG_LIMIT = 50;
   public static final int MAX_LOG_LIMIT = 500;

   protected int level; 
   protected int limit;
   protected boolean[] eventList;

   /**
    * Starts with every event off and the level at LOG_TURNED_OFF, so filter rejects all IDs
    * outside 1000 to 1999 until a level is set.
    */
   LogSettings()
   {
      eventList = new boolean[DxConst.getLogEventListSize()];
      for (int i = 0; i < eventList.length; i++)
      {
         eventList[i] = false;
      }
      level = LOG_TURNED_OFF;
   }

   /**
    * The table is cleared only when the level actually changes. Setting the same preset level
    * again re-adds its IDs, and setting LOG_SPECIFIC_EVENTS again keeps the current list.
    */
   void setLevel(int level)
   {
      if (this.level != level)
      {
         this.level = level;
         clearEventList();
      }

      switch (level)
      {
         // Returns without touching the table, which addEvent or setEventList then fill.
         case LOG_SPECIFIC_EVENTS:
         {
            return;
         }

         case LOG_ERRORS:
         {
            eventList[38] = true;
            eventList[4] = true;    // error status
            eventList[5] = true;    // fatal status
            break;
         }

         case LOG_WARNINGS:
         {
            eventList[38] = true;
            eventList[39] = true;
            eventList[4] = true;    // error status
            eventList[5] = true;    // fatal status
            eventList[3] = true;    // warning status
            eventList[35] = true;
            break;
         }

         case LOG_ALL_STATUS_MESSAGES:
         {
            eventList[38] = true;
            eventList[39] = true;
            eventList[4] = true;    // error status
            eventList[5] = true;    // fatal status
            eventList[3] = true;    // warning status
            eventList[1] = true;    // success status
            eventList[2] = true;    // retry status
            eventList[6] = true;    // generic status
            eventList[35] = true;
            eventList[34] = true;
            break;
         }

         case LOG_TIME_ONLY:
         case LOG_TURNED_OFF:
         default:
         {
            return;
         }
      }
   }

   void setLimit(int limit)
   {
      this.limit = limit;
   }

   /**
    * IDs outside 0 to the maximum event number are ignored; the index must also fit the table size
    * from DxConst.
    */
   void addEvent(int which)
   {
      if (which > DxConst.getMaxLogEventNumber() || which < 0)
      {
         return;
      }
      eventList[which] = true;
      // logging added values also logs values of added attributes
      if (which == 42)
      {
         // This pairing lets getOperationEvents, which checks 47 for adds, log added values
         // whenever 42 is enabled.
         eventList[47] = true;
      }
   }

   /**
    * Copies as many entries as both arrays hold; table entries beyond the input's length keep
    * their current values.
    */
   void setEventList(boolean[] list)
   {
      if (list == null)
      {
         return;
      }

      for(int i = 0; i < list.length; i++)
      {
         if (i >= eventList.length)
         {
            return;
         }
         eventList[i] = list[i];
      }
   }

   void clearEventList()
   {
      for (int i = 0; i < eventList.length; i++)
      {
         eventList[i] = false;
      }
   }

   int getLevel()
   {
      return level;
   }

   int getLimit()
   {
      return limit;
   }

   /**
    * Returns the live table, so changes made by the caller write through to this object.
    */
   boolean[] getEventList()
   {
      return eventList;
   }

   /**
    * IDs 1000 to 1999 pass at any level, even when logging is off. For other IDs, which must be a
    * valid table index, off and time-only always reject, and every other level reads the table.
    */
   boolean filter(int which)
   {
      if (which >= 1000 && which <= 1999)
      {
        return(true);
      }
      if (level == LOG_TURNED_OFF || level == LOG_TIME_ONLY) 
      {
          return(false);
      }
      return eventList[which];
   }


   public static class LogTimestamp
   {
      /**
       * Captures the wall-clock time; tickCount stays 0 until getLogTimestamp sets it.
       */
      LogTimestamp()
      {
         // Milliseconds since the epoch.
         millis = new Date().getTime();
      }

      public long getMillis()        { return millis; }
      public long getTickCount()     { return tickCount; }
      public void setTickCount(long tickCount) { this.tickCount=tickCount; }

      private long millis = 0;
      private long tickCount = 0;
   }

   /**
    * Example: three calls within the same millisecond get tick counts 0, 1 and 2, and the next
    * call in a later millisecond goes back to 0. Only the most recent stamp is compared.
    */
   public static LogTimestamp getLogTimestamp()
   {
      LogTimestamp ts = new LogTimestamp();
      
      synchronized (eventGate)
      {
         if (lastTS != null)
         {
            if (ts.getMillis() == lastTS.getMillis())
            {
               long tickCount = lastTS.getTickCount();
               ts.setTickCount(tickCount+1);
            }
         }
         lastTS = ts;
      }
      return (ts);
   }
   
   
   protected static Object eventGate = new Object();
   protected static LogTimestamp lastTS = null;
}
