/*
 * Gathers the shared constants of the xplat session layer in one class: environment property keys,
 * attribute ID strings, session type names, NetWare name-length limits, object type codes, and
 * broadcast and bindery security values. Every member is static, so callers reach them through the
 * class name.
 */
package com.novell.service.session.xplat;

//------------------------------------------------------------------------------
public class Xplat {
  /**
   * The private constructor keeps the class from being instantiated, since it holds no instance
   * state.
   */
  private Xplat() {
  }

  /**
   * Property keys are full strings prefixed with this package name, so a lookup must use the exact
   * text.
   */
  public static final String LOOKUP_DOMAIN =
    "com.novell.service.session.xplat.LookupDomain";

  public static final String DOMAIN_ADDRESS =
    "com.novell.service.session.xplat.DomainAddress";
  public static final String FORCE_OPERATIONAL_ATTRIBUTES =
    "com.novell.service.session.xplat.OperationalAttributes";

  //-------------------------------------------------------------------------
  // attribute names

  // Session Manager Attribute
  public static final String PREFERRED_TREE_NAME_ATTR_ID =
    "PREFERRED_TREE_NAME";
  public static final String PREFERRED_SERVER_NAME_ATTR_ID =
    "PREFERRED_SERVER_NAME";

  /**
   * Several attribute ID strings differ from their constant names, such as
   * CONN_AUTHENTICATION_STATE_ATTR_ID holding "CONN_AUTHENT_STATE" and
   * CONN_CONNECTION_REFERENCE_ATTR_ID holding "CONN_REFERENCE", so code matching raw attribute
   * names must use the string values.
   */
  public static final String CONN_AUTHENTICATION_STATE_ATTR_ID =
    "CONN_AUTHENT_STATE";
  public static final String CONN_BROADCAST_STATE_ATTR_ID =
    "CONN_BROADCAST_STATE";
  public static final String CONN_CONNECTION_REFERENCE_ATTR_ID =
    "CONN_REFERENCE";
  public static final String CONN_TREE_NAME_ATTR_ID = "CONN_TREE_NAME";
  public static final String CONN_CONNECTION_NUMBER_ATTR_ID = "CONN_NUMBER";
  public static final String CONN_USER_ID_ATTR_ID = "CONN_USER_ID";
  public static final String CONN_IDENTITY_HANDLE_ATTR_ID =
    "CONN_IDENTITY_HANDLE";
  public static final String CONN_SERVER_NAME_ATTR_ID = "CONN_SERVER_NAME";
  public static final String CONN_NDS_STATE_ATTR_ID = "CONN_NDS_STATE";
  public static final String CONN_MAX_PACKET_SIZE_ATTR_ID =
    "CONN_MAX_PACKET_SIZE";
  public static final String CONN_LICENSE_STATE_ATTR_ID =
    "CONN_LICENSE_STATE";
  public static final String CONN_DISTANCE_ATTR_ID = "CONN_DISTANCE";
  public static final String CONN_SERVER_VERSION_ATTR_ID =
    "CONN_SERVER_VERSION";
  public static final String CONN_SERVER_ADDRESS_ATTR_ID =
    "CONN_SERVER_ADDRESS";

  // Domain Cache Catalog Attribute
  public static final String DCK_FLAGS_ATTR_ID = "DCK_FLAGS";
  public static final String DCK_CONFIDENCE_ATTR_ID = "DCK_CONFIDENCE";
  public static final String DCK_NAME_CONTEXT_ATTR_ID = "DCK_NAME_CONTEXT";
  public static final String DCK_TRANSPORT_TYPE_ATTR_ID = "DCK_TRANSPORT_TYPE";
  public static final String DCK_REFERRAL_SCOPE_ATTR_ID = "DCK_REFERRAL_SCOPE";
  public static final String DCK_LAST_CONNECTION_ATTR_ID =
    "DCK_LAST_CONNECTION";
  public static final String DCK_TREE_NAME_ATTR_ID = "DCK_TREE_NAME";

  //-------------------------------------------------------------------------
  // Session Types

  public static final String TREE_SESSION_TYPE = "TREE";
  public static final String SERVER_SESSION_TYPE = "SERVER";

  //-------------------------------------------------------------------------
  //     Netware include files

  //-------------------------------------------------------------------------
  public static final int NW_MAX_OBJECT_NAME_LEN = 48;
  /**
   * The user, server and service type limits are built from NW_MAX_OBJECT_NAME_LEN, so each is 48
   * + 1 = 49, and changing the object limit moves all three.
   */
  public static final int NW_MAX_USER_NAME_LEN = NW_MAX_OBJECT_NAME_LEN + 1;
  public static final int NW_MAX_VOLUME_NAME_LEN = 17;
  public static final int NW_MAX_SERVER_NAME_LEN = NW_MAX_OBJECT_NAME_LEN + 1;
  /**
   * Unlike the limits around it, the tree name length is fixed at 33 and does not follow the
   * object name length.
   */
  public static final int NW_MAX_TREE_NAME_LEN = 33;
  public static final int NW_MAX_SERVICE_TYPE_LEN = NW_MAX_OBJECT_NAME_LEN + 1;

  public static final int NW_ANY_TYPE = (-1);
  public static final int NW_PRINT_QUEUE_TYPE = 0x00000300;
  public static final int NW_SERVER_TYPE = 0x00000400;
  public static final int NW_ARCHIVE_QUEUE_TYPE = 0x00000800;
  public static final int NW_JOB_QUEUE_TYPE = 0x00000a00;

  public static final int NDS_TREE_TYPE = 0x00007802;
  public static final int NDS_TREE = 0x00006b02;

  //-------------------------------------------------------------------------
  // High Restriction Version

  public static final int NW_PRINT_QUEUE_TYPE_HR = 0x00000003;
  /**
   * Each HR type code equals its counterpart above with its two low bytes swapped, as 0x00000400
   * becomes 0x00000004 here and NDS_TREE_TYPE 0x00007802 becomes 0x00000278.
   */
  public static final int NW_SERVER_TYPE_HR = 0x00000004;
  public static final int NW_ARCHIVE_QUEUE_TYPE_HR = 0x00000008;
  public static final int NW_JOB_QUEUE_TYPE_HR = 0x0000000a;

  public static final int NDS_TREE_TYPE_HR = 0x00000278;

  //-------------------------------------------------------------------------
  // Generic nw values

  public static final int NW_FIRST_SCAN_ID = (-1);

  //-------------------------------------------------------------------------
  // NCP Broadcast enums

  public static final int BF_STATIC = 0;
  /**
   * The static/dynamic pair uses bit 0 and the item/set pair uses bit 1, so one value from each
   * pair can be OR-ed without overlap, as BF_DYNAMIC | BF_SET gives 3.
   */
  public static final int BF_DYNAMIC = 1;

  public static final int BF_ITEM = 0;
  public static final int BF_SET = 2;

  //-------------------------------------------------------------------------
  // NCP Connection enums

  // Security Read Privileges

  public static final int BS_ANY_READ = 0;
  public static final int BS_LOGGED_READ = 1;
  public static final int BS_OBJECT_READ = 2;
  public static final int BS_SUPER_READ = 3;
  public static final int BS_BINDERY_READ = 4;

  // Security Write Privileges

  public static final int BS_ANY_WRITE = 0;
  /**
   * Write privileges are the read privileges shifted left four bits, so a read level fills the low
   * nibble and a write level the next one; BS_LOGGED_READ | BS_OBJECT_WRITE gives 0x21.
   */
  public static final int BS_LOGGED_WRITE = 16;
  public static final int BS_OBJECT_WRITE = 32;
  public static final int BS_SUPER_WRITE = 48;
  public static final int BS_BINDERY_WRITE = 64;

}
