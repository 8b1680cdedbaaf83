/*
 * Maps the context codes READ (0) and WRITE (1) to their names; any other code throws
 * RuntimeException.
 */
package com.novell.nds.dirxml.driver.xds;

/**
 * Encapsulates context values.
 */
abstract class Context {
   static final int READ  = 0;
   static final int WRITE = 1;

   static final String STR_READ = "READ";
   static final String STR_WRITE = "WRITE";

   static String ToString(int someContext) {
      if(someContext == READ) {
         return STR_READ;
      }
      if(someContext == WRITE) {
         return STR_WRITE;
      }
      throw new RuntimeException("Unsupported context.");
   }
}
