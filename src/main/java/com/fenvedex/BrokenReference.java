/*
 * Error node carrying a Throwable's message, labelled "Broken Reference", with error code 2 and
 * never editable.
 */
package com.fenvedex;

public final class BrokenReference extends ErrorNode {

    BrokenReference(Throwable t, ClassMetaBase parent) {
        super(t.getMessage(), null);
        this.label = "Broken Reference";
    }

    public int getErrorCode() {
        return 2;
    }

    public final boolean isEditable() {
        return false;
    }
}
