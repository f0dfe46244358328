package com.fenvedex;

/**
 * The JVM instruction table (descriptors), shared by the classes that read and write byte code.
 */
public interface TypeTags extends Opcodes {
}
