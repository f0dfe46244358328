/*
 * Declares an empty public class that has no members.
 */
package com.fenvedex;

public class EmptyPlaceholder {
}
