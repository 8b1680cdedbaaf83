package com.novell.nds.dirxml.driver;

/**
 * The shim entity for converting between DN formats.
 * This is typically used by the driver to request conversion between canonical
 * and slash formatted DNs.
 */
public interface DNConverter
{
   /**
    * Converts a DN from one format to another.
    */
   String convert(String dn, String fromFormat, String toFormat);
}
