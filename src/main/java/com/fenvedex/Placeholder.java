/*
 * Holds an empty final class with no members or behaviour.
 */
package com.fenvedex;

public final class Placeholder {
}
