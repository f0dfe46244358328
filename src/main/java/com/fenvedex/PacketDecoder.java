package com.fenvedex;

import javax.jdo.JDOUserException;

/**
 * Turns recorded object entries into stored objects: ops at index loadIndex and above are created,
 * those below are updated, and deferred objects are deleted after all of them.
 */
public final class PacketDecoder extends InstructionBuffer {

	private static final int MARK_START = 1;
	private static final int MARK_END = 2;

	public static final int STATE_ADDED = 3;
	public static final int STATE_DELETED = 4;
	public static final int STATE_UPDATED = 5;
	public static final int STATE_FLUSHED = 6;

	protected int loadIndex;

	private ChangeSet opSource;
	private int deferredCount;
	private ObjectIdentity[] deferredObjects = new ObjectIdentity[8];
	private DataBuffer outBuffer;
	private int[] valueStack = new int[4];
	private boolean optimistic;

	public PacketDecoder(DataBuffer buffer, ChangeSet source) {
		super(buffer);
		this.opSource = source;
	}

	// Clear the buffer and the deferred objects
	public void clear() {
		// Only the deferred count is reset; loadIndex and the optimistic flag are kept.
		super.clear();
		deferredCount = 0;
	}

	// Set optimistic lock validation mode
	public void setOptimistic(boolean optimistic) {
		this.optimistic = optimistic;
	}

	// Write all entries from an object state linked list
	public void writeList(ObjectState state) {
		for (; state != null; state = state.hashPrev)
			writeObject(state); // hash prev is used to store next state
	}

	// Write all entries from an object state linked list, in reverse order
	public void writeReversed(ObjectState state) {
		// Every entry written from here on counts as new, so flushStream creates it instead of
		// updating it.
		loadIndex = count;
		if (state != null) {
			ObjectState next;
			// Walk to the far end of the hashPrev chain, then write back along hashNext, so
			// entries come out opposite to writeList.
			while ((next = state.hashPrev) != null)
				state = next;
			for (; state != null; state = state.hashNext)
				writeObject(state);
		}
	}

	// Queue all the objects of the list to be deleted after the other updates
	public void deferAll(ObjectState state) {
		for (; state != null; state = state.hashPrev) {
			if (deferredObjects.length <= deferredCount)
				deferredObjects = ArrayUtil.growOps(deferredObjects);
			deferredObjects[deferredCount++] = state;
		}
	}

	// Write the state of a single object
	private void writeObject(ObjectState state) {
		// Exactly one MARK_START and one MARK_END per op, which flushStream relies on to advance
		// opIndex once per entry.
		emit(MARK_START);
		addOp(state);
		((WriteBuffer) output).writeEntry(state);
		emit(MARK_END);
	}

	public void flushStream(StoreManager storeManager, long lockTime, PageStore pageStore, Statistics statistics, LocationIndex locationIndex) {

		byte[] bytes = output.getBuffer();
		int bytePos = 0;
		int[] intArgs = this.intArgs;
		int intEnd = intCount;
		DataBuffer buf = outBuffer;
		ObjectIdentity[] ops = this.ops;
		ObjectIdentity[] sourceOps = opSource.getOps();
		int loadIndex = this.loadIndex;
		int[] stack = valueStack;
		int stackSize = 0;

		if (buf == null) {
			buf = outBuffer = new DataBuffer(4096);
		}

		if (loadIndex != count) { // Persistent objects may be added
			statistics.assignIds(ops, loadIndex, count);
		}

		// New ops are moved to slot loadIndex + typeId; if the last one already sits there, the
		// order is taken as done. Example: loadIndex 0 with typeIds 0 and 2 at slots 0 and 1 ends
		// with them at slots 0 and 2, and slot 1 null.
		if (count > this.loadIndex) { // objects may be persistent
			int last = count - 1;
			int typeId = ops[last].getTypeId();
			if (typeId != last - this.loadIndex) {
				while (ops.length <= typeId + this.loadIndex) {
					this.ops = ops = ArrayUtil.growOps(ops);
				}
				for (int index = last; index >= this.loadIndex; --index) {
					ObjectIdentity op = ops[index];
					int target = op.getTypeId() + this.loadIndex;
					if (target != index) {
						ops[target] = op;
						ops[index] = null; // Garbage collection support
					}
				}
			}
		}

		// Each step reads a count of raw bytes to copy from the output buffer, then an opcode;
		// some opcodes read further ints.
		for (int argPos = 0, opIndex = 0; argPos < intEnd;) {

			int n = intArgs[argPos++];

			if (n > 0) {
				int next = bytePos + n;
				buf.writeBytes(bytes, bytePos, n);
				bytePos = next;
			}

			switch (intArgs[argPos++]) {

				// Start of an object entry: write its object ID
				case MARK_START: {

					// Each entry is assembled from position 0, so buf holds one entry at a time.
					buf.setPosition(0);

					ObjectIdentity op;
					// Slots left null by the reordering above are skipped.
					while ((op = ops[opIndex]) == null) {
						++opIndex;
					}

					buf.writeCompactLong(op.getObjectId());
					break;
				}

				// End of an object entry: create or update the object
				case MARK_END: {

					ObjectIdentity op = ops[opIndex];

					// pos is the entry length; it is kept before the position goes back to 0 for
					// reading.
					int pos = buf.getPosition();
					buf.setPosition(0);

					if (opIndex >= loadIndex)
						pageStore.create(op, buf, pos, locationIndex);
					else {
						// Validate the optimistic lock of an existing object
						if (optimistic) {
							try {
								storeManager.validateOptimisticLock(op.getObjectId(), lockTime);
							} catch (JDOUserException e) {
								// Skip to the type tag to report the class name
								buf.skipPackedShort();
								int typeId = buf.readTypeTag();
								throw Logger.newUserException(e.getMessage() + ", type = " + storeManager.getClassRegistry().getClassInfoById(typeId).getClassName());
							}
						}
						pageStore.update(op, buf, pos, locationIndex);
					}
					opIndex++;
					storeManager.addGcReferences(buf);
					break;
				}

				// Mark the current position for a later jump
				case STATE_ADDED: {
					if (stackSize >= stack.length) {
						valueStack = stack = ArrayUtil.growInts(stack);
					}
					// Marks are popped by STATE_DELETED last in, first out, so they may nest.
					stack[stackSize++] = buf.getPosition();
					break;
				}
				// Write a jump from the last marked position
				case STATE_DELETED: {
					stackSize--;
					writeRelativeJump(buf, stack[stackSize], intArgs[argPos++] != 0);
					break;
				}
				// Reference to an object of this packet
				case STATE_UPDATED: {
					// The index is relative to loadIndex, as in getOpAt.
					buf.writeCompactLong(ops[loadIndex + intArgs[argPos++]].getObjectId());
					break;
				}
				// Reference to an object of the source change set
				case STATE_FLUSHED: {
					int id = (int) sourceOps[intArgs[argPos++]].getObjectId();
					int typeMask = intArgs[argPos++];
					buf.writeTypeTag(id, typeMask, intArgs[argPos++] != 0);
					break;
				}
				default: {
					throw Logger.newInternalException();
				}
			}
		}

		// Delete objects following other updates in the packet
		if (deferredCount != 0) {
			ObjectIdentity[] deferred = deferredObjects;
			// Deleted in reverse order of deferral; in optimistic mode a failed check throws
			// before the remaining deletions, without the class name.
			for (int n = deferredCount; --n >= 0;) {
				ObjectIdentity op = deferred[n];
				// Validate deleted objects in optimistic mode
				if (optimistic)
					storeManager.validateOptimisticLock(op.getObjectId(), lockTime);
				pageStore.delete(op, locationIndex);
			}
			statistics.addRemovedCount(deferredCount);
		}

	}

	// Write a jump from previous marked position to current buffer position
	private void writeRelativeJump(DataBuffer buf, int position, boolean wide) {
		// Lead bytes keep the wide forms apart: ~rel gives 0x80-0xFF for rel 0-127, 0x10 plus the
		// high byte gives 0x10-0x5F below 0x5000 (rel 0x1234 is 0x22 0x34), and 0x01 starts the
		// packed form.
		int rel = buf.getPosition() - position;
		int gapPos;
		if (wide) {
			// Jumps below 128 are stored as 1 byte
			if (rel < 128) {
				gapPos = buf.openGap(position, 1);
				buf.writeByte(~rel);
			} // Jumps below 0x5000 are stored as 2 bytes
			else if (rel < 0x5000) {
				gapPos = buf.openGap(position, 2);
				buf.writeByte(0x10 + (rel >> 8));
				buf.writeByte(rel & 0xff);
			} // Store jump value using packed integer encoding
			else {
				gapPos = buf.openGap(position, 1 + DataBuffer.packedIntSize(rel));
				buf.writeByte(1);
				buf.writeSize(rel);
			}
		} // Short jumps are stored using a single byte
		else {
			// 0x60 + rel stays below 0x80 only while rel is under 32.
			gapPos = buf.openGap(position, 1);
			buf.writeByte(0x60 + rel);
		}
		buf.setPosition(gapPos);
	}

	// Get operation handle by index in the loaded state data
	ObjectIdentity getOpAt(int index) {
		return ops[loadIndex + index];
	}

	// Assign unique temporary object IDs to all objects
	public void assignTempIds() {
		ObjectIdentity[] ops = this.ops;
		// Temporary IDs count down from -1, one per new op: -1, -2, -3 and so on.
		for (int i = loadIndex, id = -1, count = this.count; i < count;) {
			ops[i++].setObjectId(id--);
		}
	}

	// Write the streaming decoder state
	public void writeState(DataBuffer buffer) {

		// Write streaming buffer state
		super.writeState(buffer);

		// Write decoder state
		buffer.writeSize(loadIndex);

		// Write deferred objects and IDs
		int pending = deferredCount;
		// Fields go out in the order readState reads them: loadIndex, deferred count, deferred
		// objects, then the optimistic flag.
		buffer.writeSize(pending);
		buffer.writeObjectPointers(deferredObjects, pending);

		// Write operations mode
		buffer.writeBoolean(optimistic);
	}

	// Read the streaming decoder state
	public void readState(DataBuffer buffer) {

		// Read streaming buffer state
		super.readState(buffer);

		// Read decoder state
		loadIndex = buffer.readSize();

		// Read deferred objects and IDs
		int n = deferredCount = buffer.readSize();
		deferredObjects = buffer.readObjectPointers(deferredObjects, n);

		// Read operations mode
		optimistic = buffer.readBoolean();
	}

}
