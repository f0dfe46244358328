/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.caltavel.ui.swing;

class KBasicScrollBarUI$1 {}
