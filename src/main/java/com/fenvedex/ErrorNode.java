package com.fenvedex;

/**
 * Tree node shown in place of a value that could not be read: a leaf with a label and the error
 * message, which cannot be edited.
 */
public abstract class ErrorNode extends TreeItem {

    /** The kind of error, shown before the message. */
    String label = "Error";

    ErrorNode(String message, ClassMetaBase dataType) {
        super(message, dataType);
    }

    public abstract int getErrorCode();

    public int getKind() {
        return KIND_PRIMARY;
    }

    public int getChildCount() {
        return 0;
    }

    /**
     * No index is valid because getChildCount is 0; every call throws the exception built by
     * Logger.newInternalException.
     */
    public TreeItem getChild(int index) {
        throw Logger.newInternalException();
    }

    public boolean isLeaf() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    public String toString() {
        return label + ": " + getObject();
    }
}
