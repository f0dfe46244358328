/*
 * Declares an empty Prefs class with no fields or methods.
 */
package com.caltavel.util;

public class Prefs {
    
}
