/*
 * A java.sql.Time that marks its owner's field dirty before setTime or a time-of-day setter runs.
 * The year, month and date setters are not wrapped, because java.sql.Time throws
 * IllegalArgumentException from them.
 */
package com.fenvedex;

import java.sql.Time;

/**
 * A Time held by a persistent object: each change marks the owner's field dirty.
 */
public final class _SqlTime extends Time implements IManaged {

	private transient ObjectState owner;
	/**
	 * Passed to makeDirty; -1 until setFieldIx is called.
	 */
	private transient int fieldIx = -1;

	public _SqlTime(long time) {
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

	public void setHours(int hours) {
		changed();
		super.setHours(hours);
	}

	public void setMinutes(int minutes) {
		changed();
		super.setMinutes(minutes);
	}

	public void setSeconds(int seconds) {
		changed();
		super.setSeconds(seconds);
	}
}
