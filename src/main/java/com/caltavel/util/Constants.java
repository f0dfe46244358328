/*
 * Holds the two status labels, Offline and Online, as shared string constants.
 */
package com.caltavel.util;

public class Constants {    

    public static final String OFFLINE = "Offline";
    public static final String ONLINE = "Online";

}
