package com.fenvedex;

/**
 * A source of JDO metadata that is asked before the class path, for example the metadata kept in
 * a database.
 */
public interface MetadataSource {

    /**
     * Returns the XML text of the named metadata file (such as "a/b/package.jdo"), or null.
     */
    String readMetadata(String name);
}
