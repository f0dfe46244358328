package com.fenvedex;

/**
 * The buffer into which the object manager writes the states of the objects it stores; the
 * types' writeValue methods write their values into it.
 */
public class WriteBuffer extends DataBuffer {

    private final Guard guard;

    public WriteBuffer(Guard guard) {
        super(256);
        this.guard = guard;
    }

    public Guard getGuard() {
        return guard;
    }
}
