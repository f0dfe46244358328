package com.fenvedex;

import java.io.ObjectStreamClass;

/**
 * Finds the classes that an enhanced class depends on.
 */
interface ClassResolver {

    /**
     * Returns the enhancer of the named class (dotted name), read from the class path if it is not
     * part of the run, or null if the class cannot be found.
     */
    ClassEnhancer2 findClass(String javaName);

    /**
     * Returns the serialization descriptor of the class before enhancement, or null if it is not
     * serializable.
     */
    ObjectStreamClass lookupStreamClass(ClassFile classFile);
}
