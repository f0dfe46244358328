package com.fenvedex;

/**
 * A node that stands for its child at index 2 when conditions are evaluated against an index.
 */
public abstract class ConditionalNode extends Condition {

    /**
     * The base getChild throws, so subclasses must supply getChild for index 2 to exist.
     */
    public ConditionalNode(int kind, String name, int location) {
        super(kind, name, location);
    }
}
