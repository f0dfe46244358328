package com.fenvedex;

import java.util.Collection;

import java.util.LinkedList;

/**
 * A LinkedList held by a persistent object: each change marks the owner's field dirty.
 */
public final class _LinkedList extends LinkedList implements IManaged {

	private transient ObjectState owner;
	private transient int fieldIx = -1;

	public _LinkedList() {
	}

	public _LinkedList(Collection c) {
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

	public void addFirst(Object o) {
		changed();
		super.addFirst(o);
	}

	public void addLast(Object o) {
		changed();
		super.addLast(o);
	}

	public Object removeFirst() {
		changed();
		return super.removeFirst();
	}

	public Object removeLast() {
		changed();
		return super.removeLast();
	}
}
