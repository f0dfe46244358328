package com.fenvedex;

import java.util.Collection;
import java.util.Iterator;
import java.util.HashSet;

/**
 * A HashSet held by a persistent object: each change marks the owner's field dirty.
 */
public final class _HashSet extends HashSet implements IManaged {

	/**
	 * Transient, so not serialized; the index is -1 until setFieldIx is called.
	 */
	private transient ObjectState owner;
	private transient int fieldIx = -1;

	/** An empty one, as java.beans.XMLDecoder makes it. */
	public _HashSet() {
	}

	public _HashSet(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

	public _HashSet(Collection c) {
		super(c);
	}

	@java.beans.Transient
	public ObjectState getOwner() {
		return owner;
	}

	public void setOwner(ObjectState owner) {
		this.owner = owner;
	}

	public void setFieldIx(int fieldIx) {
		this.fieldIx = fieldIx;
	}

	/**
	 * With no owner set, changes are not tracked.
	 */
	private void changed() {
		if (owner != null)
			owner.makeDirty(fieldIx);
	}

	public boolean add(Object o) {
		// Marked dirty even when the element is already present and add returns false.
		changed();
		return super.add(o);
	}

	public boolean addAll(Collection c) {
		changed();
		return super.addAll(c);
	}

	public boolean remove(Object o) {
		changed();
		return super.remove(o);
	}

	public boolean removeAll(Collection c) {
		changed();
		return super.removeAll(c);
	}

	public boolean retainAll(Collection c) {
		changed();
		return super.retainAll(c);
	}

	public void clear() {
		changed();
		super.clear();
	}

	/** Removal through the iterator marks the owner dirty as well. */
	public Iterator iterator() {
		final Iterator it = super.iterator();
		return new Iterator() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public Object next() {
				return it.next();
			}

			public void remove() {
				// Marked before removal, so a remove() with no preceding next() marks the field
				// before it throws.
				changed();
				it.remove();
			}
		};
	}
}
