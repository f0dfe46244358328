package com.fenvedex;

/**
 * A method called on "this" without naming it, such as "getID()"; child 0 is the "this" variable.
 */
public class SlotVariable extends FieldReferenceCopy {

    /**
     * No state of its own; everything comes from FieldReferenceCopy.
     */
    public SlotVariable(String name, int location) {
        super(name, location);
    }
}
