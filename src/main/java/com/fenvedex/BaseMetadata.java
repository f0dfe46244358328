/*
 * Keeps a package-visible name for metadata subclasses and renders each one through TypeUtil.
 */
package com.fenvedex;

abstract class BaseMetadata {

    String name;

    public String getName() {
        return name;
    }

    public String toString() {
        return TypeUtil.toString(this);
    }
}
