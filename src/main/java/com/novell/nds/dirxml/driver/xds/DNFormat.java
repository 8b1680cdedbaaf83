package com.novell.nds.dirxml.driver.xds;

/**
 * Distinguished name formats.
 * <p>
 * Supported formats are dot, qualified-dot, slash, qualified-slash
 * and ldap.
 * </p>
 */
public class DNFormat {
   /**
    * Fixed instances with a private constructor, so formats can be compared with ==.
    */
   public static final DNFormat DOT           = new DNFormat("dot");
   public static final DNFormat QUALIFIED_DOT = new DNFormat("qualified-dot");
   public static final DNFormat SLASH           = new DNFormat("slash");
   public static final DNFormat QUALIFIED_SLASH = new DNFormat("qualified-slash");
   public static final DNFormat LDAP          = new DNFormat("ldap");

   private String format;

   private DNFormat(String someFormat) {
      this.format = someFormat;
   }

   public String toString() {
      return format;
   }
}
