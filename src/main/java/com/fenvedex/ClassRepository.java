package com.fenvedex;

/**
 * The classes an enhancement run knows: the classes being enhanced and the persistent classes
 * described by metadata.
 */
interface ClassRepository {

    /**
     * Returns the enhancer of a class of this run, or null.
     */
    ClassEnhancer2 findInfo(Descriptor internalName);

    /**
     * Returns the metadata of a persistent class (or, with includeRun, the enhancer of a persistent
     * class of this run), or null if the class is not persistent.
     */
    Object lookup(Descriptor internalName, boolean includeRun);
}
