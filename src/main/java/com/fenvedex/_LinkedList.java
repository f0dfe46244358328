/*
 * Wraps a LinkedList so that each structural or element change first marks the owner's field dirty
 * through makeDirty. This covers the deque operations and changes made through list iterators. The
 * mark comes before the change, so removing from an empty list or removing an absent element still
 * marks the field. Without an owner no tracking happens.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.Iterator;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A LinkedList held by a persistent object: each change marks the owner's field dirty.
 */
public final class _LinkedList extends LinkedList implements IManaged {

	/**
	 * Null until setOwner attaches the list to a persistent object.
	 */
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

	/**
	 * Marks the field even when the list is empty and null comes back.
	 */
	public Object poll() {
		changed();
		return super.poll();
	}

	public Object pollFirst() {
		changed();
		return super.pollFirst();
	}

	public Object pollLast() {
		changed();
		return super.pollLast();
	}

	public boolean removeLastOccurrence(Object o) {
		changed();
		return super.removeLastOccurrence(o);
	}

	/**
	 * Walks backwards with a list iterator started at size(). That call resolves to this class's
	 * listIterator, so remove() here passes through the tracking wrapper and marks the field.
	 */
	public Iterator descendingIterator() {
		final ListIterator it = listIterator(size());
		return new Iterator() {
			public boolean hasNext() { return it.hasPrevious(); }
			public Object next() { return it.previous(); }
			public void remove() { it.remove(); }
		};
	}

	/**
	 * Every list iterator comes through here, including the one the inherited iterator() opens at
	 * index 0. The wrapper forwards navigation unchanged and marks the field before remove, set or
	 * add, even if the underlying call then throws.
	 */
	public ListIterator listIterator(int index) {
		final ListIterator it = super.listIterator(index);
		return new ListIterator() {
			public boolean hasNext() { return it.hasNext(); }
			public Object next() { return it.next(); }
			public boolean hasPrevious() { return it.hasPrevious(); }
			public Object previous() { return it.previous(); }
			public int nextIndex() { return it.nextIndex(); }
			public int previousIndex() { return it.previousIndex(); }
			public void remove() { changed(); it.remove(); }
			public void set(Object o) { changed(); it.set(o); }
			public void add(Object o) { changed(); it.add(o); }
		};
	}
}
