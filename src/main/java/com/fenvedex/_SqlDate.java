/*
 * A java.sql.Date that marks its owner's field dirty before setTime or a date-part setter runs.
 * Only these four setters are wrapped; java.sql.Date rejects the hour, minute and second setters
 * with IllegalArgumentException.
 */
package com.fenvedex;

/**
 * A java.sql.Date held by a persistent object: each change marks the owner's field dirty.
 */
public final class _SqlDate extends java.sql.Date implements IManaged {

	private transient ObjectState owner;
	/**
	 * Value passed to makeDirty; -1 until setFieldIx is called.
	 */
	private transient int fieldIx = -1;

	public _SqlDate(long time) {
		super(time);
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

	public void setTime(long time) {
		changed();
		super.setTime(time);
	}

	public void setYear(int year) {
		changed();
		super.setYear(year);
	}

	public void setMonth(int month) {
		changed();
		super.setMonth(month);
	}

	public void setDate(int date) {
		changed();
		super.setDate(date);
	}
}
