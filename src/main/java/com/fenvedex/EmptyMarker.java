/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.fenvedex;

public class EmptyMarker
{
}
