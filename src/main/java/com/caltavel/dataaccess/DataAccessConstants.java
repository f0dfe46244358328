/*
 * Holds the integer codes that identify data access events and errors. Each operation family has a
 * base in the hundreds, and a specific code is that base plus a small offset, so integer division
 * by 100 recovers the family: CHANGE_LAYOUT is 300 + 10 = 310, and 310 / 100 = 3 points back to
 * CHANGED. Codes from 900 upward are standalone values for loading, sharing and display requests.
 * Error codes are negative.
 */
package com.caltavel.dataaccess;

public interface DataAccessConstants {

  /**
   * No family uses 500; the bases jump from RESTORED at 400 to INSERTED at 600.
   */
  public static final int ADDED = 100;
  public static final int REMOVED = 200;
  public static final int CHANGED = 300;
  public static final int RESTORED = 400;
  public static final int INSERTED = 600;
  public static final int DELETED = 700;
  public static final int SELECTED = 800;
  
  /**
   * Offsets 7 and 8 are not assigned in this family, so ADD_TRASH is 100 + 9 = 109 rather than
   * 107.
   */
  public static final int ADD_CHILD = ADDED + 1;
  public static final int ADD_RELATIONSHIP = ADDED + 2;
  public static final int ADD_DOCUMENT = ADDED + 3;
  public static final int ADD_USER = ADDED + 4;
  public static final int ADD_TASK = ADDED + 5;
  public static final int ADD_REMARK = ADDED + 6;
  public static final int ADD_TRASH = ADDED + 9;
  public static final int ADD_LOCATION = ADDED + 10;
  public static final int ADD_ACL_USER = ADDED + 11;
  public static final int ADD_ALERT = ADDED + 12;
  public static final int ADD_ALARM = ADDED + 13;
  public static final int ADD_BUDDY = ADDED + 14;
  public static final int ADD_INVITATION = ADDED + 15;
  public static final int ADD_ACL_PRINCIPAL = ADDED + 16;
  public static final int ADD_ACL_USERS = ADDED + 17;
  
  /**
   * Offsets mirror the ADD family one for one, so each REMOVE code is its ADD partner plus 100,
   * for example REMOVE_TRASH 209 against ADD_TRASH 109.
   */
  public static final int REMOVE_CHILD = REMOVED + 1;
  public static final int REMOVE_RELATIONSHIP = REMOVED + 2;
  public static final int REMOVE_DOCUMENT = REMOVED + 3;
  public static final int REMOVE_USER = REMOVED + 4;
  public static final int REMOVE_TASK = REMOVED + 5;
  public static final int REMOVE_REMARK = REMOVED + 6;
  public static final int REMOVE_TRASH = REMOVED + 9;
  public static final int REMOVE_LOCATION = REMOVED + 10;
  public static final int REMOVE_ACL_USER = REMOVED + 11;
  public static final int REMOVE_ALERT = REMOVED + 12;
  public static final int REMOVE_ALARM = REMOVED + 13;
  public static final int REMOVE_BUDDY = REMOVED + 14;
  public static final int REMOVE_INVITATION = REMOVED + 15;
  public static final int REMOVE_ACL_PRINCIPAL = REMOVED + 16;
  public static final int REMOVE_ACL_USERS = REMOVED + 17;
  
  /**
   * Offsets 14, 15, 19 and 21 are unassigned, so the highest change code, CHANGE_USER_IS_BUDDY, is
   * 300 + 36 = 336.
   */
  public static final int CHANGE_TITLE = CHANGED + 1;
  public static final int CHANGE_DESCRIPTION = CHANGED + 2;
  public static final int CHANGE_TYPE = CHANGED + 3;
  public static final int CHANGE_SIZE = CHANGED + 4;
  public static final int CHANGE_DUE_DATE = CHANGED + 5;
  public static final int CHANGE_COMPLETION_DATE = CHANGED + 6;
  public static final int CHANGE_STATUS = CHANGED + 7;
  public static final int CHANGE_PRIORITY = CHANGED + 8;
  public static final int CHANGE_INTERVAL = CHANGED + 9;
  public static final int CHANGE_LAYOUT = CHANGED + 10;
  public static final int CHANGE_VISUAL_PROP = CHANGED + 11;
  public static final int CHANGE_USERS_NAME = CHANGED + 12;
  public static final int CHANGE_PASSWORD = CHANGED + 13;
  public static final int CHANGE_USERS_PERMISSIONS = CHANGED + 16;
  public static final int CHANGE_OWNER = CHANGED + 17;
  public static final int CHANGE_CHILD_LAYOUT = CHANGED + 18;
  public static final int CHANGE_ROLE = CHANGED + 20;
  public static final int CHANGE_DOCUMENT = CHANGED + 22;
  public static final int CHANGE_HOME_ID = CHANGED + 23;
  public static final int CHANGE_PUBLIC_ID = CHANGED + 24;
  public static final int CHANGE_PROFILE_ID = CHANGED + 25;
  public static final int CHANGE_IS_RECURRENCE = CHANGED + 26;
  public static final int CHANGE_MODIFIED_DATE = CHANGED + 27;
  public static final int CHANGE_LAST_VIEWED_DATE = CHANGED + 28;
  public static final int CHANGE_START_DATE = CHANGED + 29;
  public static final int CHANGE_DOCUMENT_PATH = CHANGED + 30;
  public static final int CHANGE_CONTACT_INFO = CHANGED + 31;
  public static final int CHANGE_INVITATION = CHANGED + 32;
  public static final int CHANGE_ACL = CHANGED + 33;
  public static final int CHANGE_USERS_TYPE = CHANGED + 34;
  public static final int CHANGE_USERS_ID = CHANGED + 35;
  public static final int CHANGE_USER_IS_BUDDY = CHANGED + 36;
  
  /**
   * RESTORED, INSERTED and DELETED use only low offsets so far: 401, 601 to 607, and 701 to 702.
   */
  public static final int RESTORE_CONCEPT = RESTORED + 1;
  
  public static final int INSERT_CONCEPT = INSERTED + 1;
  public static final int INSERT_PROJECT = INSERTED + 2;
  public static final int INSERT_USER = INSERTED + 3;
  public static final int INSERT_DOCUMENT = INSERTED + 4;
  public static final int INSERT_RELATIONSHIP = INSERTED + 5;
  public static final int INSERT_TASK = INSERTED + 6;
  public static final int INSERT_REMARK = INSERTED + 7;
  
  public static final int DELETE_CONCEPT = DELETED + 1;
  public static final int DELETE_USER = DELETED + 2;
  
  public static final int SELECT_CONCEPT = SELECTED + 1;
  public static final int SELECT_USER = SELECTED + 2;
  public static final int SELECT_QUERY = SELECTED + 3;
  public static final int SELECT_CONCEPT_UNKNOWN_TYPE = SELECTED + 4;
  public static final int SELECT_PROJECT = SELECTED + 5;
  public static final int SELECT_DOCUMENT = SELECTED + 6;
  public static final int SELECT_TASK = SELECTED + 7;
  public static final int SELECT_REMARK = SELECTED + 8;
  /**
   * DESELECT_ALL sits at offset 20, well apart from the select codes 801 to 808.
   */
  public static final int DESELECT_ALL = SELECTED + 20;
  
  /**
   * These are literal values in the 900 range, not offsets from a named base.
   */
  public static final int LOAD_PROJECT = 901;
  public static final int LOAD_FILE = 902;
  /**
   * Derived from LOAD_PROJECT: 901 + 10 = 911.
   */
  public static final int RELOAD_PROJECT = LOAD_PROJECT + 10;
  
  /**
   * Codes 951 to 960 run consecutively. Each SHARE code has an UNSHARE partner: document 952/955,
   * task 953/956, remark 954/957 and project 958/959.
   */
  public static final int ORPHAN_INSERT = 951;
  public static final int SHARE_DOCUMENT = 952;
  public static final int SHARE_TASK = 953;
  public static final int SHARE_REMARK = 954;
  public static final int UNSHARE_DOCUMENT = 955;
  public static final int UNSHARE_TASK = 956;
  public static final int UNSHARE_REMARK = 957;
  public static final int SHARE_PROJECT = 958;
  public static final int UNSHARE_PROJECT = 959;
  
  public static final int TEMPLATE_RECEIVED = 960;
  
  /**
   * Display requests start above 1000, above every operation family.
   */
  public static final int SHOW_DOCUMENTS = 1001;
  public static final int SHOW_REMARKS = 1002;
  public static final int SHOW_TASKS = 1003;
  public static final int SHOW_ALERTS = 1004;
  public static final int SHOW_ALARMS = 1005;
  public static final int SHOW_CALENDAR = 1006;
  public static final int SHOW_PEOPLE = 1007;
  public static final int SHOW_CONVERSATION = 1008;
  
  /**
   * Error codes count down from UNDEFINED_ERROR, so MISSING_PROFILE is -100 - 10 = -110. Because
   * every event code above is positive, the sign alone separates errors from events.
   */
  public static final int UNDEFINED_ERROR = -100;
  public static final int DUPLICATE_USER = UNDEFINED_ERROR - 1;
  public static final int DUPLICATE_NODE = UNDEFINED_ERROR - 2;

  public static final int REQUESTOR_NOT_AUTHORIZED = UNDEFINED_ERROR - 3;
  public static final int REQUESTOR_INVALID = UNDEFINED_ERROR - 4;
  public static final int JDO_CAN_RETRY_EXCEPTION = UNDEFINED_ERROR - 5;
  public static final int JDO_FATAL_EXCEPTION = UNDEFINED_ERROR - 6;
  public static final int REQUESTOR_NOT_OWNER = UNDEFINED_ERROR - 7;
  public static final int SOURCE_IS_NULL = UNDEFINED_ERROR - 8;
  public static final int TRASH_IS_NULL = UNDEFINED_ERROR - 9;
  public static final int MISSING_PROFILE = UNDEFINED_ERROR - 10;

}
