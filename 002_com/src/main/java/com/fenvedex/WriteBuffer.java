package com.fenvedex;

/**
 * The buffer into which the object manager writes the states of the objects it stores; the
 * types' writeValue methods write their values into it.
 */
public class WriteBuffer extends DataBuffer {

    private final PersistenceContext guard;

    public WriteBuffer(PersistenceContext guard) {
        super(256);
        this.guard = guard;
    }

    public PersistenceContext getGuard() {
        return guard;
    }
}
