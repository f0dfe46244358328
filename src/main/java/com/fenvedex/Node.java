package com.fenvedex;

/**
 * A place in a method where MethodEnhancer inserts a call that loads or marks dirty the object
 * whose array (or collection) is used there. It holds the kinds of the values that lie above the
 * reference on the operand stack, the code offset and the instruction number of the insertion
 * point, and the local variable the reference was loaded from, if known. Nodes of the same
 * instruction are chained through the parent link.
 */
final class Node extends StackFrameType {

    private int target;
    private int start;
    private int stackIndex;
    private boolean skipped;

    /**
     * Reinitializes a node that may be reused. The local index is reset to -1 (unknown) and the
     * skipped flag is cleared, so nothing from an earlier use carries over.
     */
    void set(StackFrameType resolver, int opIndex, int opSeq, Node previous) {
        init(resolver, previous);
        target = opIndex;
        start = opSeq;
        stackIndex = -1;
        skipped = false;
    }

    /**
     * Moves the insertion point to an earlier instruction, where link fewer slots lie above the
     * reference.
     */
    void assign(int opIndex, int opSeq, int link) {
        target = opIndex;
        start = opSeq;
        truncate(link);
    }

    /** The code offset before which the call is inserted. */
    int target() {
        return target;
    }

    /** The instruction number of the insertion point. */
    int start() {
        return start;
    }

    /** The local variable holding the reference, or -1. */
    int stackIndex() {
        return stackIndex;
    }

    /**
     * Records the local variable that stackIndex() returns. Passing -1 marks it as unknown again.
     */
    void setTarget(int localIndex) {
        stackIndex = localIndex;
    }

    /** The number of slots above the reference. */
    int loadCount() {
        return getSize();
    }

    /** The number of values above the reference. */
    int depth() {
        return getCount();
    }

    int loadKind(int index) {
        return getKind(index);
    }

    boolean isSkipped() {
        return skipped;
    }

    void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    /**
     * Returns the node given as previous to set, which chains the nodes of one instruction. The
     * cast holds because set only accepts a Node as previous.
     */
    Node next() {
        return (Node) getParent();
    }
}
