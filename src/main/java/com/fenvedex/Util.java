/*
 * Static helpers for the explorer UI. They load icons lazily from the
 * /com/fenvedex/explorer/image/ resource folder, format dates and thousands-separated numbers,
 * split a class name into its simple and package parts, and convert objects to and from Java
 * serialized byte arrays.
 */
package com.fenvedex;

import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ImageIcon;

public class Util {
    /**
     * Resources are looked up through this class, and the leading slash in each path makes it
     * absolute from the classpath root.
     */
    private static Class resourceClass = new Util().getClass();
    private static ImageIcon emptyIcon, separatorIcon;
    
    public static ImageIcon getEmptyIcon() {
        // A missing resource leaves the icon null, so the lookup is retried on every call until it
        // succeeds.
        if (emptyIcon == null) {
            URL imageURL = resourceClass.getResource("/com/fenvedex/explorer/image/empty.gif");
            if (imageURL != null) {
                emptyIcon = new ImageIcon(imageURL);
            }
        }
        return emptyIcon;
    }
    
    public static ImageIcon getSeparatorIcon() {
        if (null == separatorIcon) {
            separatorIcon = loadIcon("separator.gif");
        }
        return separatorIcon;
    }
    
    public static ImageIcon loadIcon(String file) {
        URL imageURL = resourceClass.getResource("/com/fenvedex/explorer/image/" + file);
        if (imageURL != null) {
            return new ImageIcon(imageURL);
        }
        return null;
    }
    
    public static String formatDate(Date date) {
        // Uses the default locale's medium date and time styles, and fetches a new formatter on
        // each call.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }
    
    /**
     * The edition shown in the About box; the explorer runs as the full edition
     * (ExplorerWindow.isFullEdition).
     */
    public static String getEditionName() {
        return "Full Edition";
    }

    public static String[] getMonthNames() {
        return monthNames;
    }
    
    private static final String[] monthNames = {
        "Jan", "Feb", "Mar",
        "Apr", "May", "Jun",
        "Jul", "Aug", "Sep",
        "Oct", "Nov", "Dec"
    };
    
    /**
     * Builds groups of three digits from the right. Before each new group, zeros are prepended
     * until the string length modulo 4 is 3, which pads the leading group to three digits. For
     * 1000005 the groups give 5, then 005 joined as 0,005, then padded to 000,005, and finally
     * 1,000,005.
     */
    public static String formatWithCommas(long value) {
        if (0 == value) {
            return "0";
        } else {
            String result = null;
            while (0 != value) {
                if (null == result) {
                    result = Long.toString(value % 1000);
                } else {
                    while ((result.length() % 4) < 3) {
                        result = "0" + result;
                    }
                    result = (value % 1000) + "," + result;
                }
                value /= 1000;
            }
            return result;
        }
    }
    
    
    public static String getSimpleName(String className) {
        if (null == className) {
            return null;
        }
        // A name with no dot is returned whole, as for a class in the default package.
        final int lastDotIndex = className.lastIndexOf('.');
        if (lastDotIndex < 0) {
            return className;
        } else {
            return className.substring(lastDotIndex + 1);
        }
    }
    
    public static String getPackageName(String className) {
        final int lastDotIndex = className.lastIndexOf('.');
        // A name with no dot has no package part, so null is returned.
        if (lastDotIndex < 0) {
            return null;
        } else {
            return className.substring(0, lastDotIndex);
        }
    }

    /**
     * The Java serialized form of an object (null gives the form of null).
     */
    public static byte[] serialize(Object object) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
            // An object that cannot be serialized makes writeObject throw an IOException, which is
            // rethrown as an internal exception.
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw Logger.newInternalException(e);
        }
    }

    /**
     * The object of a Java serialized form
     */
    public static Object deserialize(byte[] data) throws java.io.IOException, ClassNotFoundException {
        return new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(data)).readObject();
    }
}
