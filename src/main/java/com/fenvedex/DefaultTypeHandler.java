package com.fenvedex;

/**
 * The type of the null literal: code 14, comparable with == and != to any reference.
 */
public class DefaultTypeHandler extends CollectionType2 {

    public DefaultTypeHandler(ClassInfoRegistry registry) {
        // Registered under java.lang.Object, since the null literal can stand for any reference.
        super(registry, "java.lang.Object", 0);
    }

    public int getTypeCode() {
        return 14;
    }
}
