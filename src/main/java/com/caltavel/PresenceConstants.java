/*
 * Defines the string labels for the four presence states: offline, online, inactive and unknown.
 */
package com.caltavel;

public interface PresenceConstants
{
  public static final String OFFLINE = "Offline";
  public static final String ONLINE = "Online";
  public static final String INACTIVE = "Inactive";
  public static final String UNKNOWN = "Unknown";
}
