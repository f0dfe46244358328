/*
 * Wraps a Vector so that each mutating call marks the owner's field dirty before the change, for
 * both the List methods and the older element methods. Marking comes before the call, so a bad
 * index or a removal that finds nothing still marks the field. Without an owner there is no
 * tracking.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import java.util.Vector;

/**
 * A Vector held by a persistent object: each change marks the owner's field dirty.
 */
public final class _Vector extends Vector implements IManaged {

	private transient ObjectState owner;
	/**
	 * -1 until setFieldIx gives the owner's field index for makeDirty.
	 */
	private transient int fieldIx = -1;

	/** An empty one, as java.beans.XMLDecoder makes it. */
	public _Vector() {
	}

	public _Vector(int capacity) {
		super(capacity);
	}

	public _Vector(Collection c) {
		super(c);
	}

	/**
	 * Keeps the owner out of what java.beans encoders write.
	 */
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

	private void changed() {
		if (owner != null)
			owner.makeDirty(fieldIx);
	}

	public boolean add(Object o) {
		changed();
		return super.add(o);
	}

	public void add(int index, Object o) {
		changed();
		super.add(index, o);
	}

	public boolean addAll(Collection c) {
		changed();
		return super.addAll(c);
	}

	public boolean addAll(int index, Collection c) {
		changed();
		return super.addAll(index, c);
	}

	public Object set(int index, Object o) {
		changed();
		return super.set(index, o);
	}

	public Object remove(int index) {
		changed();
		return super.remove(index);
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

	protected void removeRange(int from, int to) {
		changed();
		super.removeRange(from, to);
	}
	
	/**
	 * The element-style methods are wrapped apart from add, set and remove, so tracking is the
	 * same under both naming styles.
	 */
	public void addElement(Object o) {
		changed();
		super.addElement(o);
	}

	public void insertElementAt(Object o, int index) {
		changed();
		super.insertElementAt(o, index);
	}

	public void setElementAt(Object o, int index) {
		changed();
		super.setElementAt(o, index);
	}

	public boolean removeElement(Object o) {
		changed();
		return super.removeElement(o);
	}

	public void removeElementAt(int index) {
		changed();
		super.removeElementAt(index);
	}

	public void removeAllElements() {
		changed();
		super.removeAllElements();
	}

	/**
	 * Growing pads with null elements and shrinking drops the tail. Either way the field is
	 * marked, even when the size stays the same.
	 */
	public void setSize(int size) {
		changed();
		super.setSize(size);
	}

	public boolean removeIf(Predicate filter) {
		changed();
		return super.removeIf(filter);
	}

	public void replaceAll(UnaryOperator operator) {
		changed();
		super.replaceAll(operator);
	}

	/**
	 * Reordering counts as a change, as do removeIf and replaceAll, even when no element is
	 * touched.
	 */
	public void sort(Comparator c) {
		changed();
		super.sort(c);
	}
}
