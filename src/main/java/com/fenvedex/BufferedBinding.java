package com.fenvedex;

/**
 * An abstract iterator class which utilize a buffer to store the bindings.
 */
public abstract class BufferedBinding extends QueryResultIterator {
	
	protected DataBuffer buffer;
	protected int minSize;
	
	public BufferedBinding() {
		this.buffer = new DataBuffer();
		// One ObjectElement is allocated here and passed as the target of every read.
		current = new ObjectElement();
	}
	
	public void advance() {
		if (buffer.getPosition() >= minSize && !isFinished()) {
			current = null; // No more buffered references
		} else {
			// Read the next reference from the buffer
			buffer.readObjectPointerInto(current);
		}
	}
	
	protected abstract boolean isFinished();
}
