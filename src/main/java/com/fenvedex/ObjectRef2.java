/*
 * Holds a reference to a persistent object, either as the object itself or as an object ID plus
 * store index, and resolves the object lazily through the PersistenceContext given to setStore.
 * set and loadIfAssignable reset the reference state. get loads and caches the object on first
 * use, reusing a record already fetched into the internal buffer when loaded is set. In a
 * DataBuffer only the object ID is written, as a compact long, and orderings compare references by
 * that ID.
 */
package com.fenvedex;

import com.fenvedex.jdo.OID;

import javax.jdo.JDOHelper;

/**
 * Static or Dynamic Object References.
 * 
 */
public final class ObjectRef2 extends Field2 {

	boolean forceIdentity;
	private transient long objectId;
	private transient int storeIndex;
	private transient PersistenceContext store;
	private transient boolean loaded;
	private transient DataBuffer buffer = new DataBuffer(); // content of the referenced object (when loaded)
	private transient Object value;
	/**
	 * Encoded length of objectId, -1 until getSize computes it or readValue measures it.
	 */
	private transient int size; // size within a buffer (if from a buffer)

	public ObjectRef2() {
	}

	//
	//
	// Basic Attributes
	//
	//

	public int typeId() {
		return 13;
	}

	public void set(Object value) {
		this.value = value;
		this.objectId = 0L;
		this.storeIndex = 0;
		loaded = false;
		size = -1;

		if (value != null) {
			// PC object
			Object oid = JDOHelper.getObjectId(value);
			if (oid != null)
				objectId = ((OID) oid).id;
		}
	}

	public void setStore(PersistenceContext store) {
		this.store = store;
	}

	public boolean loadIfAssignable(ObjectIdentity pc, ClassMetaBase type) {
		this.objectId = pc.getObjectId();
		this.storeIndex = pc.getStoreIndex();
		loaded = false;
		value = null;
		size = -1;

		// With no type the reference is accepted without any lookup.
		if (type != null) {
			ObjectState os = store.findStateById(objectId);
			if (os != null) {
				if (!type.isAssignableFrom(os.getClassMetadata())) {
					return false;
				} else {
					// In state 7 value stays null, so a later get resolves the object from the
					// store instead.
					if (os.getState() != 7) {
						value = os.getObject();
					}
					loaded = false;
				}
			} else {
				// For an object not in the context, the raw record is fetched, and fillBuffer sets
				// loaded so get can decode it without a second fetch.
				fillBuffer();
				DataBuffer b = buffer;

				final int p = b.getPosition();
				// The record starts with an int, then the compact object ID and the type tag.
				b.advance(4);
				b.skipPackedShort();
				if (!type.isAssignableFrom(b.readTypeTag())) {
					return false;
				} else {
					// Rewinding lets get decode the record from its start.
					b.setPosition(p);
				}
			}
		}

		return true;
	}

	private void fillBuffer() {
		// synchronize with readBytes:
		StoreInterface cn = store.getStorage();
		// Storage access is serialised on the storage object.
		synchronized (cn) {
			byte[] data = cn.loadObject(objectId, storeIndex, 0, store.getSessionId());
			buffer.set(data);
		}

		loaded = true;
	}

	public Object get() {
		if (value == null && objectId != 0L) {
			DataBuffer loadedBuffer = null;
			if (loaded) {
				// return loaded object:
				loadedBuffer = buffer;
			}
			// A non-null result is cached in value, so later calls skip the store.
			value = store.getOrLoadObject(objectId, storeIndex, loadedBuffer);
		}

		return value;
	}

	public boolean isNull() {
		return objectId == 0L && value == null;
	}

	public final void setObjectId(final long objectId) {
		this.objectId = objectId;
		this.size = -1;
	}

	public final long getObjectId() {
		return objectId;
	}

	public final void setStoreIndex(final int storeIndex) {
		this.storeIndex = storeIndex;
	}

	public final int getStoreIndex() {
		return storeIndex;
	}

	//
	//
	// Evaluation
	//
	//

	public boolean evalCompare(final int op, final Field2 right) {
		// Equality is handled first because it may compare resolved objects rather than IDs.
		if (op == 6) // ==
			return equalsValue(right);
		if (op == 7) // !=
			return !equalsValue(right);

		// A null reference sorts first: < holds when right is non-null, <= always holds, > never
		// holds, and >= holds only when right is null.
		if (isNull()) {
			switch (op) {
			case 6:
			case 11:
				return right.isNull();
			case 7:
			case 8:
				return !right.isNull();
			case 9:
				return true;
			case 10:
				return false;
			default:
				throw Logger.newInternalException();
			}
		}

		long thisRef = this.objectId;
		// Ordering requires right to be an ObjectRef2; for example, IDs 3 and 8 give c = -1, so <
		// is true.
		long thatRef = ((ObjectRef2) right).objectId;
		int c = thisRef < thatRef ? -1 : thisRef == thatRef ? 0 : 1;
		return Field2.compareResult(op, c);
	}

	private boolean equalsValue(Field2 right) {
		if (forceIdentity || right instanceof ObjectRef2 && ((ObjectRef2) right).forceIdentity) {
			// compare by object ID when either side has one:
			long thisRef = this.objectId;
			long thatRef = ((ObjectRef2) right).objectId;
			// When both IDs are 0, the comparison falls through to comparing the objects
			// themselves.
			if (thisRef != 0L || thatRef != 0L)
				return thisRef == thatRef;
		}

		if (this.get() == null)
			return right.isNull();
		// get has just resolved value, so equals runs on the loaded object.
		return value.equals(right.get());
	}

	//
	//
	// Writing
	//
	//

	public void writeTo(final DataBuffer buffer) {
		buffer.writeCompactLong(objectId);
	}

	//
	//
	// Reading
	//
	//

	public void readFrom(final DataBuffer buffer) {
		readValue(buffer);
	}

	public void skipValue(final DataBuffer buffer) {
		buffer.skipPackedShort();
	}

	public int getSize() {
		if (size < 0)
			size = DataBuffer.compactLongSize(objectId);
		return size;
	}

	public int compare(final DataBuffer buffer) {
		long c = buffer.readCompactLong();
		return objectId < c ? -1 : objectId == c ? 0 : 1;
	}

	public void readValue(final DataBuffer buffer) {
		// Clearing the cached object and the loaded flag makes the next get resolve the new ID
		// from the store.
		value = null;
		storeIndex = 0;
		loaded = false;
		int p = buffer.getPosition();
		objectId = buffer.readCompactLong();
		size = buffer.getPosition() - p;
	}

}
